/*
 * Tests the widgets tab of a VIP theme's detail screen: unlocking all widgets with gems, the
 * detail sheet shown on tap, and the spinner on a locked row. The theme is the first VIP one with
 * widgets in the list ThemesViewModel emits. start() pauses Choreographer frames, resets billing
 * hooks and WidgetManager's unlocked set, and seeds 500 gems so the test knows the starting
 * balance. widgetsTab builds ThemeDetailActivity, selects the tab at index 2 and returns its
 * single ThemeDetailWidgetFragment. The tests then click the fragment's unlock row or call its
 * adapter listener directly.
 */
package com.talsano.widget

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.closeOpened
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.viewmodel.ThemesViewModel
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.dialog.BaseBottomSheetDialog
import com.talsano.widget.fragment.ThemeDetailWidgetFragment
import com.talsano.widget.manager.WidgetManager
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import repository.GemsDataSource
import repository.GemsRepository
import java.time.Duration

/** J18: the widgets tab of a VIP theme's detail: gems unlock all its widgets; a tap opens the detail sheet. */
@RunWith(AndroidJUnit4::class)
class ThemeWidgetsTabJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun start() {
        ShadowChoreographer.setPaused(true)
        PrefsUtils.init(app)
        BillingClient.TestHooks.reset()
        // Set to null so unlock state from earlier tests is not kept in memory.
        WidgetManager.unlockedWidgets = null
        // Known balance: the unlock test expects 500 minus the shown cost afterwards.
        PrefsUtils.putInt(GemsDataSource.KEY_GEMS, 500)
    }

    @After
    fun stop() {
        closeOpened(opened)
        PrefsUtils.remove(GemsDataSource.KEY_GEMS)
    }

    /**
     * Runs main-looper tasks due within the next 100 ms of looper time; frames stay paused.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun vipThemeWithWidgets(): Theme = runBlocking {
        val viewModel = ThemesViewModel()
        // UNDISPATCHED starts collecting before loadData runs, so the first emission cannot be
        // missed. first() then completes with that one list.
        val next = async(start = CoroutineStart.UNDISPATCHED) { viewModel.themeList.first() }
        viewModel.loadData(false, "New")
        // first throws if no VIP theme with widgets is in the loaded page.
        next.await().list!!.first { it.isVip() && !it.widgets.isNullOrEmpty() }
    }

    private fun widgetsTab(theme: Theme): ThemeDetailWidgetFragment {
        val detail = Robolectric.buildActivity(ThemeDetailActivity::class.java,
            Intent(app, ThemeDetailActivity::class.java).putExtra("theme", theme)).setup().also { opened += it }.get()
        idle()
        // Index 2 is the tab that hosts ThemeDetailWidgetFragment. The idle that follows lets the
        // fragment attach before it is looked up.
        detail.binding.tabLayout.getTabAt(2)!!.select()
        idle()
        return detail.supportFragmentManager.fragments.filterIsInstance<ThemeDetailWidgetFragment>().single()
    }

    @Test
    fun gemsUnlockAllWidgetsOfAVipThemeAndATapOpensTheDetailSheet() {
        val theme = vipThemeWithWidgets()
        val tab = widgetsTab(theme)
        val adapter = tab.binding.rvWidgets.adapter as WidgetAdapter
        assertEquals(theme.widgets!!.map { it.id }, adapter.data.map { it.id })
        assertEquals(View.VISIBLE, tab.binding.layoutUnlock.llUnlock.visibility)
        // The cost is read from the label; toInt throws if the label is not a plain number.
        val cost = tab.binding.layoutUnlock.tvGemsUnlock.text.toString().toInt()

        tab.binding.layoutUnlock.gemsUnlock.performClick()
        val deadline = System.currentTimeMillis() + 20_000 // a slow machine gets 20 s
        // The gem unlock finishes off the main thread, so the test alternates 100 ms looper idles
        // with 30 ms sleeps for up to 20 s of wall time.
        while (System.currentTimeMillis() < deadline) { idle(); if (tab.binding.layoutUnlock.llUnlock.visibility == View.GONE) break; Thread.sleep(30) }
        // For example, a cost of 100 must leave 400 gems.
        assertEquals(500 - cost, GemsRepository.getInstance().getGems())
        assertEquals(View.GONE, tab.binding.layoutUnlock.llUnlock.visibility)
        assertTrue(adapter.data.all { WidgetManager.isUnlocked(it) })

        // The sheet must be a new dialog, not one already shown before the tap.
        val before = ShadowDialog.getLatestDialog()
        adapter.getOnItemClickListener()!!.onItemClick(adapter, tab.binding.rvWidgets, 0)
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet !== before && sheet is BaseBottomSheetDialog && sheet.isShowing)
    }

    @Test
    fun aTapOnALockedWidgetShowsItsLoadingSpinnerWhileTheAdLoads() {
        val tab = widgetsTab(vipThemeWithWidgets())
        val adapter = tab.binding.rvWidgets.adapter as WidgetAdapter
        val position = adapter.data.indexOfFirst { it.isVip() && !WidgetManager.isUnlocked(it) }
        // Taps the first VIP widget that is still locked. No idle follows, so the ad load is still
        // pending when the row is checked.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, tab.binding.rvWidgets, position)
        val list = tab.binding.rvWidgets
        // Measuring and laying out at the list's current size makes RecyclerView bind its rows.
        // Without it, findViewHolderForAdapterPosition would find no holder for the tapped
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        assertTrue(row.findViewById<View>(R.id.lvLoading).isShown)
    }
}
