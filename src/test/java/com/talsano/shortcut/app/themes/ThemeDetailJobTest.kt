/*
 * Runs the theme preview pager, the theme detail screen and wallpaper setting against the HTTP
 * backend that BackendRule provides. start and stop both clear PreviewActivity's shared flows and
 * the library's cachedWallpapers. These are static state, so without clearing them one test's
 * theme, block or wallpaper list would reach the next test. The helpers build screens in order:
 * themes() pulls a category straight from ThemesViewModel, newGrid() opens MainActivity and waits
 * for its New grid, openPreview() taps a row and builds the PreviewActivity the tap asked for, and
 * detail() opens ThemeDetailActivity. waitUntil polls until asynchronous work has finished, and
 * results are read from Robolectric shadows of the wallpaper manager, toasts and dialogs.
 */
package com.talsano.shortcut.app.themes

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.waitUntil
import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.sun.net.httpserver.HttpServer
import ad.text.StringHolder
import androidx.recyclerview.widget.RecyclerView
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.fragment.ThemesFragment
import com.talsano.shortcut.app.themes.fragment.ThemeListFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.viewmodel.ThemesViewModel
import com.talsano.shortcut.app.wallpaper.activity.PreviewActivity
import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager as Library
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

/**
 * J4 (the preview pager a grid tap opens: "Get theme" opens the detail, blocking takes the theme off
 * the grid), J5 (the theme detail: wallpaper,
 * icons and widgets tabs; a VIP wallpaper unlocked by a rewarded ad) and J6 (setting the
 * wallpaper, which the local library keeps), against the backend stand-in.
 */
@RunWith(AndroidJUnit4::class)
class ThemeDetailJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        // The native ads' endless button pulse asks for a frame in every frame: frames then run only
        // as a test advances the clock, so idle() ends.
        ShadowChoreographer.setPaused(true)
        PrefsUtils.init(app)
        // resetReplayCache drops the values a shared flow replays to new collectors, so a new
        // PreviewActivity does not receive the previous test's theme.
        PreviewActivity._themeBean.resetReplayCache()
        PreviewActivity._blockTheme.value = null
        Library.cachedWallpapers = null
    }

    @After
    fun stop() {
        PreviewActivity._themeBean.resetReplayCache()
        PreviewActivity._blockTheme.value = null
        Library.cachedWallpapers = null
    }

    /**
     * Subscribes to themeList before calling loadData. With UNDISPATCHED, the async body starts at
     * once and runs up to its first suspension, so first() is already collecting when the load
     * emits and the list is not missed. runBlocking then waits for that first list.
     */
    private fun themes(category: String): List<Theme> = runBlocking {
        val viewModel = ThemesViewModel()
        val next = async(start = CoroutineStart.UNDISPATCHED) { viewModel.themeList.first() }
        viewModel.loadData(false, category)
        next.await().list!!
    }

    /**
     * Starts ThemeDetailActivity with the theme as its theme extra. It then lets 100 ms of
     * main-looper time pass, so the activity's initially posted work runs.
     */
    private fun detail(theme: Theme): ThemeDetailActivity {
        val intent = Intent(app, ThemeDetailActivity::class.java).putExtra("theme", theme)
        val activity = Robolectric.buildActivity(ThemeDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun wallpaperTab(activity: ThemeDetailActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<WallpaperFragment>().first()

    /**
     * Measures and lays out the view at 1080 by 1920. Until layout happens the list has no view
     * holders, and findViewHolderForAdapterPosition returns null.
     */
    private fun layOut(list: View) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    /** The "New" grid of the home screen's Themes tab, filled from the backend. */
    private fun newGrid(): ThemeListFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val themes = main.supportFragmentManager.findFragmentByTag(ThemesFragment::class.java.name) as ThemesFragment
        val grid = themes.childFragmentManager.fragments.filterIsInstance<ThemeListFragment>()
            .first { it.arguments?.getString(ThemeListFragment.THEME_CATEGORY) == "New" }
        // The grid fills from the backend asynchronously, so the helper waits for adapter data
        // rather than idling once.
        waitUntil { grid.themesAdapter.data.isNotEmpty() }
        return grid
    }

    /** Taps the grid's row [position] and starts the preview pager the tap asks for. */
    private fun openPreview(grid: ThemeListFragment, position: Int): PreviewActivity {
        layOut(grid.binding.rvThemes)
        grid.binding.rvThemes.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The tap only records a request for PreviewActivity, so the test builds that activity
        // itself from the recorded intent.
        val intent = shadowOf(grid.requireActivity()).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, intent.component!!.className)
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        waitUntil { preview.currentData != null }
        return preview
    }

    @Test
    fun gridTapOpensThePreviewPagerWhoseGetThemeOpensTheDetail() {
        val grid = newGrid()
        val tapped = grid.themesAdapter.data[1] as Theme
        val preview = openPreview(grid, 1)
        // Opened on the tapped theme, between a wrap-around copy at each end.
        assertEquals(grid.themesAdapter.data.filterIsInstance<Theme>().size + 2, preview.adapter.data.size)
        // Grid row 1 is the second theme. The leading wrap-around copy shifts every theme by one,
        // so the pager opens on page 1 + 1 = 2.
        assertEquals(2, preview.binding.themeViewPager.currentItem)
        assertEquals(tapped.id, preview.currentData!!.theme.id)

        // "Get theme" caches the theme's icons, then opens its detail.
        layOut(preview.binding.themeViewPager)
        // The pager's first child is cast to RecyclerView so its page views can be reached by
        // adapter position.
        val pages = preview.binding.themeViewPager.getChildAt(0) as RecyclerView
        pages.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.tvGetTheme).performClick()
        var detail: Intent? = null
        // The intent is captured inside the condition because nextStartedActivity consumes it.
        // Polling covers the caching step that runs before the detail screen is started.
        waitUntil { detail = shadowOf(preview).nextStartedActivity; detail != null }
        assertEquals(ThemeDetailActivity::class.java.name, detail!!.component!!.className)
        assertEquals(tapped.id, detail!!.getParcelableExtra<Theme>("theme")!!.id)
        assertTrue(preview.currentData!!.cache)
    }

    @Test
    fun blockingInThePreviewPagerTakesTheThemeOffTheGrid() {
        val grid = newGrid()
        val tapped = grid.themesAdapter.data[1] as Theme
        val before = grid.themesAdapter.data.filterIsInstance<Theme>().size
        val preview = openPreview(grid, 1)

        preview.binding.ivBlock.performClick()
        waitUntil { preview.isFinishing }
        assertTrue(preview.isFinishing)
        assertEquals(app.getString(R.string.ugc_block_content_success), ShadowToast.getTextOfLatestToast())
        val left = grid.themesAdapter.data.filterIsInstance<Theme>()
        assertEquals(before - 1, left.size)
        assertFalse(left.any { it.id == tapped.id })
        // Index 4 still holds the ad row after the removal, so the ad keeps its place in the grid.
        assertTrue(grid.themesAdapter.data[4] is StringHolder)
        // The backend leaves it out of the category from now on.
        assertFalse(themes("New").any { it.id == tapped.id })
    }

    @Test
    fun detailShowsThreeTabsAndAnAdUnlocksAVipWallpaper() {
        // Needs at least one VIP theme in the New category; first() throws if there is none.
        val vipTheme = themes("New").first { it.isVip() }
        val activity = detail(vipTheme)
        assertEquals(3, activity.binding.tabLayout.tabCount)
        assertEquals(app.getString(R.string.wallpapers), activity.binding.tabLayout.getTabAt(0)!!.text)
        assertEquals(app.getString(R.string.icons), activity.binding.tabLayout.getTabAt(1)!!.text)
        assertEquals(app.getString(R.string.widgets), activity.binding.tabLayout.getTabAt(2)!!.text)

        val wallpaper = wallpaperTab(activity)
        // Before the unlock, the unlock panel is visible and the install row is invisible but
        // still takes up its space.
        assertEquals(View.VISIBLE, wallpaper.binding.layoutUnlock.llUnlock.visibility)
        assertEquals(View.INVISIBLE, wallpaper.binding.llInstallWallpaper.visibility)

        // Tapping the preview starts the rewarded-ad unlock. The install row turning visible marks
        // the end of the unlock, so the test waits for that.
        wallpaper.binding.ivPreview.performClick()
        waitUntil { wallpaper.binding.llInstallWallpaper.visibility == View.VISIBLE }
        assertEquals(View.GONE, wallpaper.binding.layoutUnlock.llUnlock.visibility)
        assertEquals(View.VISIBLE, wallpaper.binding.llInstallWallpaper.visibility)
    }

    @Test
    fun setWallpaperOnHomeAndLockScreensKeepsItInTheLibrary() {
        // A non-VIP theme with no video, so the static-wallpaper path runs with no unlock step.
        val theme = themes("New").first { !it.isVip() && it.videoUrl.isNullOrEmpty() }
        val activity = detail(theme)
        val wallpaper = wallpaperTab(activity)
        wallpaper.binding.tvInstallWallpaper.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertNotNull(sheet)
        // For a theme with no video, the live-wallpaper option is hidden.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tvSetLiveWallpaper).visibility)
        sheet.findViewById<View>(R.id.tvSetAll).performClick()

        val manager = shadowOf(WallpaperManager.getInstance(app))
        // The wallpaper is set in the background, so the test waits for the lock-screen bitmap and
        // then checks both screens.
        waitUntil { manager.getBitmap(WallpaperManager.FLAG_LOCK) != null }
        assertNotNull(manager.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNotNull(manager.getBitmap(WallpaperManager.FLAG_LOCK))
        waitUntil { Library.loadWallpapers().any { it.id == theme.id } }
        assertTrue(Library.loadWallpapers().any { it.id == theme.id })
        assertEquals(app.getString(R.string.set_wallpaper_all_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPhotoStoredSidewaysIsSetUprightInTheScreensShape() {
        // 800x300 pixels tagged "rotate 90", so shown as 300x800: narrower than the screen.
        val photo = File(app.cacheDir, "sideways.jpg")
        // ImageIO writes the raw 800x300 pixels. The EXIF orientation tag added next is what tells
        // a reader to rotate them.
        ImageIO.write(BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        ExifInterface(photo.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // Port 0 lets the OS pick a free port, which is read back from server.address. The handler
        // sends the jpg's exact length and then its bytes.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/sideways.jpg") { exchange ->
            exchange.sendResponseHeaders(200, photo.length())
            exchange.responseBody.use { it.write(photo.readBytes()) }
        }
        server.start()
        try {
            val theme = themes("New").first { !it.isVip() && it.videoUrl.isNullOrEmpty() }
            // Points the theme at the local server, so this photo is the one that gets downloaded.
            theme.wallpaper = listOf("http://localhost:${server.address.port}/sideways.jpg")
            wallpaperTab(detail(theme)).binding.tvInstallWallpaper.performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSetWallpaper).performClick()

            val manager = shadowOf(WallpaperManager.getInstance(app))
            waitUntil { manager.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
            val set = manager.getBitmap(WallpaperManager.FLAG_SYSTEM)!!
            // Upright, the photo is 300 wide, and the set bitmap keeps that width. Its height
            // follows SystemUtils.scale: with a scale of 0.5 it would be 600, checked to within
            // one pixel.
            assertEquals(300, set.width)
            assertEquals(300 / SystemUtils.scale, set.height.toFloat(), 1f)
        } finally {
            // Runs even when an assertion fails, so the server's port is released.
            server.stop(0)
        }
    }

    @Test
    fun aWallpaperThatCannotBeDownloadedIsNeitherSetNorKept() {
        val theme = themes("New").first { !it.isVip() && it.videoUrl.isNullOrEmpty() }
        // Builds a URL on the backend's own address with a path it does not serve, so the download
        // fails.
        theme.wallpaper = listOf(backend.server.baseUrl().trimEnd('/') + "/no/such/wallpaper.png")
        val activity = detail(theme)
        wallpaperTab(activity).binding.tvInstallWallpaper.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val progress = sheet.findViewById<View>(R.id.progressBar)
        // A mark only the app's result can clear: it hides the progress once the attempt ends.
        progress.visibility = View.INVISIBLE
        sheet.findViewById<View>(R.id.tvSetWallpaper).performClick()

        // The test itself set the progress bar to INVISIBLE, so seeing GONE means the app has
        // finished the attempt.
        waitUntil { progress.visibility == View.GONE }
        assertEquals(View.GONE, progress.visibility)
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertFalse(Library.loadWallpapers().any { it.id == theme.id })
        // The sheet stays open for another try, and no success screen opens.
        assertTrue(sheet.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
