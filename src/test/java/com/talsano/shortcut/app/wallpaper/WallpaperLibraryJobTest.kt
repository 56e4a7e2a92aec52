/*
 * Tests the wallpaper library against the backend that BackendRule serves, signing in through
 * FirebaseAuth with a Google credential so that account calls answer for that user. Setup and
 * teardown both null WallpaperManager.cachedWallpapers, and teardown signs out, so no library list
 * or user carries over between tests. Account contents are read back with runBlocking through
 * UserApi, and waitUntil polls until asynchronous uploads and deletions show there. One test adds
 * a theme's wallpaper and checks the copy in the account; the other seeds one account item and one
 * local item, opens WallpaperLibraryActivity and deletes both.
 */
package com.talsano.shortcut.app.wallpaper

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.waitUntil
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.themes.api.ThemeApi
import com.talsano.shortcut.app.user.api.UserApi
import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager
import com.talsano.shortcut.common.utils.PrefsUtils
import kotlinx.coroutines.runBlocking
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J7: the wallpaper library screen lists the local library and, when signed in, the account's
 * wallpapers from the backend (its stand-in); deleting removes a wallpaper from both.
 */
@RunWith(AndroidJUnit4::class)
class WallpaperLibraryJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        PrefsUtils.init(app)
        // Reset before each test; each test then signs in with its own credential id, so the two
        // tests read different accounts.
        FirebaseAuth.TestHooks.reset()
        WallpaperManager.cachedWallpapers = null
    }

    @After
    fun stop() {
        FirebaseAuth.getInstance().signOut()
        WallpaperManager.cachedWallpapers = null
    }

    /**
     * Ids only, which is enough for the contains and isEmpty checks that the waits poll.
     */
    private fun accountWallpapers(): List<String> = accountLibrary().map { it.id }

    private fun accountLibrary(): List<Wallpaper> = runBlocking {
        // A response with no data or no list gives an empty list, so the final wait can pass once
        // the account holds nothing.
        ApiClient.retrofit!!.create(UserApi::class.java).getWallpapers(null, "wallpaper").data?.list.orEmpty()
    }

    @Test
    fun themeWallpaperSetWhenSignedInIsKeptInTheAccount() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("theme-user", null))
        val theme = runBlocking { ApiClient.retrofit!!.create(ThemeApi::class.java).getThemeList("1", "20", "New") }.data!!.list!!.first()
        // Clears the local list, so the only wallpaper added in this test is the theme's.
        WallpaperManager.loadWallpapers().clear()
        // What the theme detail's wallpaper page does once the wallpaper is set.
        WallpaperManager.addThemeWallpaper(theme)
        // The account copy is saved asynchronously, so poll until its id is listed before reading
        // it.
        waitUntil { accountWallpapers().contains(theme.id) }
        // single fails if the theme was stored twice as well as if it is missing.
        val kept = accountLibrary().single { it.id == theme.id }
        assertEquals(theme.name, kept.name)
        assertEquals(theme.preview!!.first(), kept.preview)
        assertEquals(theme.wallpaper!!.first(), kept.wallpaperUrl)
    }

    @Test
    fun libraryListsLocalAndAccountWallpapersAndDeletes() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("library-user", null))
        val api = ApiClient.retrofit!!.create(UserApi::class.java)
        // Seeds the account with one wallpaper before the screen opens, so the list must merge an
        // account item with a local one.
        runBlocking { api.addItem("wallpaper", "p-3002", null) }
        // Nulled again after the sign-in, then cleared and given exactly one local wallpaper: with
        // the seeded account item the screen should list two.
        WallpaperManager.cachedWallpapers = null
        WallpaperManager.loadWallpapers().clear()
        WallpaperManager.loadWallpapers().add(Wallpaper("t-1001", "Pastel Morning", 0, "img/t-1001-preview.png", "img/t-1001-wallpaper.png", null))

        val library = Robolectric.buildActivity(WallpaperLibraryActivity::class.java).setup().get()
        val list = library.binding.rvWallpapers
        // The adapter fills asynchronously; once it reaches two, the next line checks it is
        // exactly two and not more.
        waitUntil { (list.adapter?.itemCount ?: 0) >= 2 }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, library.binding.tvEmpty.visibility)

        fun deleteAt(position: Int) {
            // Measures and lays out the list at 1080 by 1920 before each tap, since
            // findViewHolderForAdapterPosition finds no holder for a position that is not laid
            // out.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ivDel).performClick()
        }
        // The account's wallpaper comes first, the local one after it.
        deleteAt(1)
        // Deleting the local item drops the count to one at once, with no wait.
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(WallpaperManager.loadWallpapers().none { it.id == "t-1001" })

        deleteAt(0)
        // The account item is deleted on the backend asynchronously, so poll until the account is
        // empty.
        waitUntil { accountWallpapers().isEmpty() }
        assertTrue(accountWallpapers().isEmpty())
        // With both items gone, the empty text shows.
        assertEquals(View.VISIBLE, library.binding.tvEmpty.visibility)
    }
}
