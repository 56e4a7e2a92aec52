package com.talsano.shortcut.app.themes

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ad.text.StringHolder
import com.talsano.backend.BackendServer
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.themes.fragment.ThemeListFragment
import com.talsano.shortcut.app.themes.fragment.ThemesFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.common.utils.PrefsUtils
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * J3: the Themes tab of the home screen: five categories, each a grid paged from the backend
 * (its stand-in on a loopback port), with a native-ad row, pull-to-refresh and load more.
 */
@RunWith(AndroidJUnit4::class)
class ThemesJobTest {
    private lateinit var backend: BackendServer
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        backend = BackendServer().start(0)
        System.setProperty(ApiClient.BASE_URL_PROPERTY, backend.baseUrl())
        PrefsUtils.init(app)
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
    }

    private fun waitUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(30)
        }
    }

    private fun themeNames(page: ThemeListFragment) = page.themesAdapter.data.filterIsInstance<Theme>().map { it.name }

    @Test
    fun themesTabShowsCategoriesFromTheBackend() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val themes = main.supportFragmentManager.findFragmentByTag(ThemesFragment::class.java.name) as ThemesFragment
        val tabs = themes.binding.tabLayout
        assertEquals(5, tabs.tabCount)
        fun page(i: Int) = themes.childFragmentManager.fragments.filterIsInstance<ThemeListFragment>()
            .first { it.arguments?.getString(ThemeListFragment.THEME_CATEGORY) == themes.pageName[i] }

        val newPage = page(0)
        waitUntil { newPage.themesAdapter.data.isNotEmpty() }
        assertEquals(7, themeNames(newPage).size)
        assertEquals("Pastel Morning", themeNames(newPage)[0])
        // The native-ad row spans the grid after the fourth theme.
        assertTrue(newPage.themesAdapter.data[4] is StringHolder || newPage.themesAdapter.data[3] is StringHolder)

        // Load more: the second page is empty, so paging ends.
        newPage.themesAdapter.loadMoreModule.loadMoreToLoading()
        waitUntil { !newPage.themesAdapter.loadMoreModule.isEnableLoadMore }
        assertFalse(newPage.themesAdapter.loadMoreModule.isEnableLoadMore)
        assertEquals(7, themeNames(newPage).size)

        // Pull to refresh asks for the first page again.
        newPage.binding.srLayout.isRefreshing = true
        val refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        refresh.isAccessible = true
        (refresh.get(newPage.binding.srLayout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { !newPage.binding.srLayout.isRefreshing }
        assertEquals(7, themeNames(newPage).size)

        // The K-pop tab lists the backend's "Idol" themes.
        tabs.getTabAt(2)!!.select()
        waitUntil { themes.childFragmentManager.fragments.filterIsInstance<ThemeListFragment>().any { it.arguments?.getString(ThemeListFragment.THEME_CATEGORY) == "K-pop" && it.themesAdapter.data.isNotEmpty() } }
        assertEquals(listOf("Stage Lights", "Fan Club"), themeNames(page(2)))
    }
}
