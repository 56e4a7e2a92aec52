package com.talsano.shortcut.app.themes

import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.backend.BackendServer
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.fragment.ThemeListFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.model.ThemeBean
import com.talsano.shortcut.app.themes.viewmodel.ThemesViewModel
import com.talsano.shortcut.app.wallpaper.activity.PreviewActivity
import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager as Library
import com.talsano.shortcut.common.utils.PrefsUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * J4 (the preview pager a grid tap opens, and blocking a theme), J5 (the theme detail: wallpaper,
 * icons and widgets tabs; a VIP wallpaper unlocked by a rewarded ad) and J6 (setting the
 * wallpaper, which the local library keeps), against the backend stand-in.
 */
@RunWith(AndroidJUnit4::class)
class ThemeDetailJobTest {
    private lateinit var backend: BackendServer
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        // The native ads' endless button pulse asks for a frame in every frame: frames then run only
        // as a test advances the clock, so idle() ends.
        ShadowChoreographer.setPaused(true)
        backend = BackendServer().start(0)
        System.setProperty(ApiClient.BASE_URL_PROPERTY, backend.baseUrl())
        PrefsUtils.init(app)
        PreviewActivity._themeBean.resetReplayCache()
        PreviewActivity._blockTheme.value = null
        Library.cachedWallpapers = null
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        PreviewActivity._themeBean.resetReplayCache()
        PreviewActivity._blockTheme.value = null
        Library.cachedWallpapers = null
    }

    private fun waitUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(30)
        }
    }

    private fun themes(category: String): List<Theme> = runBlocking {
        val viewModel = ThemesViewModel()
        val next = async(start = CoroutineStart.UNDISPATCHED) { viewModel.themeList.first() }
        viewModel.loadData(false, category)
        next.await().list!!
    }

    private fun detail(theme: Theme): ThemeDetailActivity {
        val intent = Intent(app, ThemeDetailActivity::class.java).putExtra("theme", theme)
        val activity = Robolectric.buildActivity(ThemeDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun wallpaperTab(activity: ThemeDetailActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<WallpaperFragment>().first()

    @Test
    fun previewPagerOpensOnTheTappedThemeAndBlocksIt() {
        val grid = themes("New")
        // As the grid does on a tap of its second theme.
        runBlocking { PreviewActivity._themeBean.emit(ThemeBean(false, true, grid)) }
        val intent = Intent(app, PreviewActivity::class.java)
            .putExtra(PreviewActivity.POSITION, 2)
            .putExtra(ThemeListFragment.THEME_CATEGORY, "New")
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        waitUntil { preview.currentData != null }

        assertEquals(grid.size + 2, preview.adapter.data.size)
        assertEquals(grid[1].name, preview.currentData!!.theme.name)
        assertEquals(2, preview.binding.themeViewPager.currentItem)

        preview.binding.ivBlock.performClick()
        waitUntil { preview.isFinishing }
        assertTrue(preview.isFinishing)
        assertEquals(grid[1].id, PreviewActivity._blockTheme.value?.id)
        assertEquals(app.getString(R.string.ugc_block_content_success), ShadowToast.getTextOfLatestToast())
        assertFalse(themes("New").any { it.id == grid[1].id })
    }

    @Test
    fun detailShowsThreeTabsAndAnAdUnlocksAVipWallpaper() {
        val vipTheme = themes("New").first { it.isVip() }
        val activity = detail(vipTheme)
        assertEquals(3, activity.binding.tabLayout.tabCount)
        assertEquals(app.getString(R.string.wallpapers), activity.binding.tabLayout.getTabAt(0)!!.text)
        assertEquals(app.getString(R.string.icons), activity.binding.tabLayout.getTabAt(1)!!.text)
        assertEquals(app.getString(R.string.widgets), activity.binding.tabLayout.getTabAt(2)!!.text)

        val wallpaper = wallpaperTab(activity)
        assertEquals(View.VISIBLE, wallpaper.binding.layoutUnlock.llUnlock.visibility)
        assertEquals(View.INVISIBLE, wallpaper.binding.llInstallWallpaper.visibility)

        wallpaper.binding.ivPreview.performClick()
        waitUntil { wallpaper.binding.llInstallWallpaper.visibility == View.VISIBLE }
        assertEquals(View.GONE, wallpaper.binding.layoutUnlock.llUnlock.visibility)
        assertEquals(View.VISIBLE, wallpaper.binding.llInstallWallpaper.visibility)
    }

    @Test
    fun setWallpaperOnHomeScreenKeepsItInTheLibrary() {
        val theme = themes("New").first { !it.isVip() && it.videoUrl.isNullOrEmpty() }
        val activity = detail(theme)
        val wallpaper = wallpaperTab(activity)
        wallpaper.binding.tvInstallWallpaper.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertNotNull(sheet)
        sheet.findViewById<View>(R.id.tvSetWallpaper).performClick()

        val manager = shadowOf(WallpaperManager.getInstance(app))
        waitUntil { manager.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
        assertNotNull(manager.getBitmap(WallpaperManager.FLAG_SYSTEM))
        waitUntil { Library.loadWallpapers().any { it.id == theme.id } }
        assertTrue(Library.loadWallpapers().any { it.id == theme.id })
        assertEquals(app.getString(R.string.set_wallpaper_success), ShadowToast.getTextOfLatestToast())
    }
}
