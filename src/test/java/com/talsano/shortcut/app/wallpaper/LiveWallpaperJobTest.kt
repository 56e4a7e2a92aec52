package com.talsano.shortcut.app.wallpaper

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.waitUntil
import android.app.Activity
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.api.ThemeApi
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment
import com.talsano.shortcut.app.wallpaper.utils.fileNameOf
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager as Library
import com.talsano.shortcut.app.wallpaper.video.CustomWallpaperService
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import kotlinx.coroutines.runBlocking
import livewallpaper.VideoEngineHolder
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

/**
 * J6 (live): on a video theme's detail, "Set live wallpaper" downloads the video, saves its path and
 * asks the system to set CustomWallpaperService; the system then binds the service and attaches an
 * engine, which plays that path on the wallpaper surface, and the confirmed wallpaper is kept in the
 * library. While it runs, another video theme switches it directly.
 */
@RunWith(AndroidJUnit4::class)
class LiveWallpaperJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        // The sheet's native ad pulses endlessly: frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
        PrefsUtils.init(app)
        VideoEngineHolder.engine = null
        Library.cachedWallpapers = null
    }

    @After
    fun stop() {
        VideoEngineHolder.engine = null
        Library.cachedWallpapers = null
    }

    /** The system side of the connection: it gets the engine the service attached. */
    private class Connection : IWallpaperConnection.Stub() {
        var engine: IWallpaperEngine? = null
        override fun attachEngine(engine: IWallpaperEngine?, displayId: Int) { this.engine = engine }
        override fun engineShown(engine: IWallpaperEngine?) {}
        override fun setWallpaper(name: String?): ParcelFileDescriptor? = null
        override fun onWallpaperColorsChanged(colors: WallpaperColors?, displayId: Int) {}
        override fun onLocalWallpaperColorsChanged(area: RectF?, colors: WallpaperColors?, displayId: Int) {}
    }

    /** The engine's player, which renders onto the wallpaper surface. */
    private fun playerOf(engine: CustomWallpaperService.VideoEngine): SimpleExoPlayer {
        val field = CustomWallpaperService.VideoEngine::class.java.getDeclaredField("player")
        field.isAccessible = true
        return field.get(engine) as SimpleExoPlayer
    }

    private fun playing(player: SimpleExoPlayer) = player.currentMediaItem?.localConfiguration?.uri?.toString()

    /** The backend's image themes, each made a video theme: the stand-in serves any file, its bytes are the "video". */
    private fun videoThemes(): List<Theme> = runBlocking {
        ApiClient.retrofit!!.create(ThemeApi::class.java).getThemeList("1", "20", "New").data!!.list!!
    }.filter { !it.isVip() }.onEach { it.videoUrl = listOf(it.wallpaper!![0]) }

    private fun detail(theme: Theme): ThemeDetailActivity {
        val intent = Intent(app, ThemeDetailActivity::class.java).putExtra("theme", theme)
        val activity = Robolectric.buildActivity(ThemeDetailActivity::class.java, intent).setup().get()
        waitUntil { activity.supportFragmentManager.fragments.any { it is WallpaperFragment } }
        return activity
    }

    /** Taps "Set live wallpaper" in the sheet of the detail's wallpaper tab. */
    private fun setLive(activity: ThemeDetailActivity) {
        val wallpaper = activity.supportFragmentManager.fragments.filterIsInstance<WallpaperFragment>().first()
        wallpaper.binding.tvInstallWallpaper.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // A video theme offers only the live option.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tvSetWallpaper).visibility)
        sheet.findViewById<View>(R.id.tvSetLiveWallpaper).performClick()
    }

    /** As the system does once the wallpaper is set: binds the service, attaches an engine, shows it. */
    private fun attachEngine(): Pair<Connection, CustomWallpaperService.VideoEngine> {
        val bind = Intent(WallpaperService.SERVICE_INTERFACE)
        val controller = Robolectric.buildService(CustomWallpaperService::class.java, bind).create()
        val service = IWallpaperService.Stub.asInterface(controller.get().onBind(bind))
        val connection = Connection()
        service.attach(connection, Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920, Rect(), 0, WallpaperManager.FLAG_SYSTEM, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNotNull(connection.engine)
        val engine = VideoEngineHolder.engine as CustomWallpaperService.VideoEngine
        // Robolectric's displays carry no committed power state, so the engine's own visibility
        // check never passes: deliver what it delivers on a lit display.
        connection.engine!!.setVisibility(true)
        engine.onVisibilityChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return connection to engine
    }

    @Test
    fun liveWallpaperIsSetAndTheServicePlaysItsVideo() {
        val theme = videoThemes().first()
        val activity = detail(theme)
        setLive(activity)

        // The system's live-wallpaper screen is asked to set this app's service.
        var request: Intent? = null
        waitUntil { request = shadowOf(activity).peekNextStartedActivityForResult()?.intent; request != null }
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, request!!.action)
        assertEquals(
            ComponentName(app, CustomWallpaperService::class.java),
            request!!.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT),
        )
        val path = PrefsUtils.getString("live_wallpaper_path")
        assertTrue(File(Uri.parse(path).path!!).exists())

        // The system runs the service: its engine plays that video, looping and muted.
        val (connection, engine) = attachEngine()
        val player = playerOf(engine)
        assertEquals(path, playing(player))
        assertTrue(player.playWhenReady)
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertEquals(0f, player.volume)

        // The user confirms in the system screen: the wallpaper is kept in the library.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        waitUntil { Library.loadWallpapers().any { it.id == theme.id } }
        assertTrue(Library.loadWallpapers().any { it.id == theme.id && it.videoUrl == theme.videoUrl!![0] })
        assertEquals(app.getString(R.string.set_wallpaper_all_success), ShadowToast.getTextOfLatestToast())

        // The system lets the wallpaper go: the engine is no longer the running one.
        connection.engine!!.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNull(VideoEngineHolder.engine)
    }

    @Test
    fun anotherVideoSwitchesTheRunningLiveWallpaperWithoutTheSystemScreen() {
        val (first, second) = videoThemes()
        val activity = detail(second)
        PrefsUtils.putString("live_wallpaper_path", Uri.fromFile(File(app.cacheDir, "earlier.mp4")).toString())
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, CustomWallpaperService::class.java))
        val (connection, engine) = attachEngine()

        setLive(activity)
        waitUntil { Library.loadWallpapers().any { it.id == second.id } }
        // No system screen: straight to the app's success screen.
        assertEquals(AddSuccessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivity)
        val path = PrefsUtils.getString("live_wallpaper_path")
        assertEquals(path, playing(playerOf(engine)))
        assertTrue(path.endsWith(fileNameOf(second.videoUrl!![0])))
        assertTrue(Library.loadWallpapers().none { it.id == first.id })
        assertEquals(app.getString(R.string.set_wallpaper_all_success), ShadowToast.getTextOfLatestToast())
        connection.engine!!.destroy()
    }
}
