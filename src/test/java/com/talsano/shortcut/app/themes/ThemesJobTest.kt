package com.talsano.shortcut.app.themes

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.waitUntil
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ad.text.StringHolder
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.themes.fragment.ThemeListFragment
import com.talsano.shortcut.app.themes.fragment.ThemesFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.common.utils.PrefsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import standin.ads.AdStandIn
import java.time.Duration

/**
 * J3: the Themes tab of the home screen: five categories, each a grid paged from the backend
 * (its stand-in on a loopback port), with a native-ad row, pull-to-refresh and load more.
 */
@RunWith(AndroidJUnit4::class)
class ThemesJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        // The native-ad row's button pulses endlessly: frames run only as the test advances the clock.
        ShadowChoreographer.setPaused(true)
        AdStandIn.reset()
        PrefsUtils.init(app)
    }

    private fun themeNames(page: ThemeListFragment) = page.themesAdapter.data.filterIsInstance<Theme>().map { it.name }

    @Test
    fun themesTabShowsCategoriesFromTheBackend() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val themes = main.supportFragmentManager.findFragmentByTag(ThemesFragment::class.java.name) as ThemesFragment
        val tabs = themes.binding.tabLayout
        assertEquals(5, tabs.tabCount)
        fun page(i: Int) = themes.childFragmentManager.fragments.filterIsInstance<ThemeListFragment>()
            .first { it.arguments?.getString(ThemeListFragment.THEME_CATEGORY) == themes.pageName[i] }

        val newPage = page(0)
        waitUntil { newPage.themesAdapter.data.isNotEmpty() }
        assertEquals(7, themeNames(newPage).size)
        assertEquals("Pastel Morning", themeNames(newPage)[0])
        // The native-ad row spans the grid after the fourth theme and shows the loaded native ad.
        val adRow = newPage.themesAdapter.data.indexOfFirst { it is StringHolder }
        assertEquals(4, adRow)
        assertEquals(2, (newPage.binding.rvThemes.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(adRow))
        val list = newPage.binding.rvThemes
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val adContainer = list.findViewHolderForAdapterPosition(adRow)!!.itemView.findViewById<FrameLayout>(R.id.adContainer)
        waitUntil { adContainer.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, adContainer.visibility)
        assertEquals("GO", adContainer.findViewById<TextView>(R.id.ad_button).text.toString())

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
