package com.talsano.widget

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.closeOpened
import com.talsano.shortcut.waitUntil
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.dialog.BaseBottomSheetDialog
import com.talsano.widget.dialog.UnlockDialogFragment
import com.talsano.widget.fragment.WidgetsFragment
import com.talsano.widget.fragment.WidgetsListFragment
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.provider.Widget4x2Provider
import com.talsano.widget.receiver.WidgetReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/**
 * J12 (the widgets tab: categories paged from the backend stand-in), J13 (the detail sheet saves
 * the widget and asks the launcher to pin it; the pin callback opens the success page) and a VIP
 * widget of the tab unlocked with gems.
 */
@RunWith(AndroidJUnit4::class)
class WidgetsTabJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun start() {
        // The tab's guide animators and the native ads' pulse never stop: frames run only as the clock advances.
        ShadowChoreographer.setPaused(true)
        PrefsUtils.init(app)
        PrefsUtils.putBoolean("privacy_has_show", true)
        BillingClient.TestHooks.reset()
        com.google.firebase.auth.FirebaseAuth.TestHooks.reset()
        WidgetManager.libraryWidgets = HashMap() // empty, as a fresh install reads it
        WidgetManager.unlockedWidgets = null
        WidgetReceiver.pendingWidgetInfo = null
        WidgetReceiver.isPinRequested = false
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
    }

    @After
    fun stop() {
        closeOpened(opened)
        PrefsUtils.remove("privacy_has_show")
        PrefsUtils.remove(GemsDataSource.KEY_GEMS)
    }

    private fun widgetsTab(): Pair<MainActivity, WidgetsFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        main.findViewById<View>(R.id.navigationWidgets).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return main to main.supportFragmentManager.findFragmentByTag(WidgetsFragment::class.java.name) as WidgetsFragment
    }

    private fun page(tab: WidgetsFragment, category: String): WidgetsListFragment {
        waitUntil {
            tab.childFragmentManager.fragments.any { it is WidgetsListFragment && it.arguments?.getString("widget_category") == category && it.isResumed }
        }
        return tab.childFragmentManager.fragments.filterIsInstance<WidgetsListFragment>()
            .first { it.arguments?.getString("widget_category") == category }
    }

    private fun adapter(page: WidgetsListFragment) = page.binding.rvWidgetsList.adapter as WidgetAdapter

    private fun names(page: WidgetsListFragment) = adapter(page).data.map { it.name }

    private fun tap(page: WidgetsListFragment, name: String): WidgetInfo {
        val adapter = adapter(page)
        val position = adapter.data.indexOfFirst { it.name == name }
        adapter.getOnItemClickListener()!!.onItemClick(adapter, page.binding.rvWidgetsList, position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return adapter.data[position]
    }

    private fun clockPage(): Triple<MainActivity, WidgetsFragment, WidgetsListFragment> {
        val (main, tab) = widgetsTab()
        val clock = page(tab, "clock")
        waitUntil { names(clock).isNotEmpty() }
        return Triple(main, tab, clock)
    }

    @Test
    fun tabListsEachCategoryPagedFromTheBackend() {
        val (_, tab, clock) = clockPage()
        assertEquals(7, tab.binding.widgetsTabLayout.tabCount)
        assertEquals(app.getString(R.string.clock), tab.binding.widgetsTabLayout.getTabAt(0)!!.text)
        assertEquals(listOf("Round clock", "Square clock"), names(clock))

        // Load more: the backend's second page is empty, so paging ends with the list kept.
        adapter(clock).loadMoreModule.loadMoreToLoading()
        waitUntil { !adapter(clock).loadMoreModule.isEnableLoadMore }
        assertFalse(adapter(clock).loadMoreModule.isEnableLoadMore)
        assertEquals(listOf("Round clock", "Square clock"), names(clock))

        tab.binding.widgetsTabLayout.getTabAt(5)!!.select()
        val calendar = page(tab, "calendar")
        waitUntil { names(calendar).isNotEmpty() }
        assertEquals(listOf("Month", "Big date"), names(calendar))
    }

    @Test
    fun detailSheetSavesAndPinsTheWidgetAndTheCallbackOpensTheSuccessPage() {
        val (main, _, clock) = clockPage()
        val widget = tap(clock, "Round clock")
        val sheet = ShadowDialog.getLatestDialog() as BaseBottomSheetDialog
        assertTrue(sheet.isShowing)
        val provider = ComponentName(app, Widget4x2Provider::class.java)
        val before = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).toSet()

        sheet.findViewById<View>(R.id.tvSave)!!.performClick()
        // The sheet opens on the medium preview: saved in the library as medium and pinned by the launcher.
        assertTrue(WidgetManager.getWidgetLibrary()[WidgetSize.MEDIUM.ordinal]!!.any { it.id == widget.id })
        val placed = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).single { it !in before }
        var success: Intent? = null
        waitUntil {
            success = generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == AddSuccessActivity::class.java.name }
            success != null
        }
        assertNotNull("success page opened", success)
        assertEquals(WidgetSize.MEDIUM.ordinal, success!!.getIntExtra("size", -1))
        assertEquals(widget.id, WidgetManager.getWidgetInfo(placed, WidgetSize.MEDIUM.ordinal)?.id)
        assertFalse(sheet.isShowing)
    }

    @Test
    fun vipWidgetIsUnlockedWithGemsAndOpensTheDetailSheet() {
        PrefsUtils.putInt(GemsDataSource.KEY_GEMS, 500)
        val (_, _, clock) = clockPage()
        val vip = tap(clock, "Square clock")
        assertTrue(vip.isVip())
        val unlock = clock.childFragmentManager.findFragmentByTag("alert_dialog") as UnlockDialogFragment
        val cost = unlock.requireView().findViewById<android.widget.TextView>(R.id.tvGemsCost).text.toString().toInt()
        assertFalse(WidgetManager.isUnlocked(vip))

        unlock.requireView().findViewById<View>(R.id.llGemsUnlock).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(500 - cost, GemsRepository.getInstance().getGems())
        assertTrue(WidgetManager.isUnlocked(vip))
        assertTrue(unlock.isRemoving || !unlock.isAdded)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BaseBottomSheetDialog && sheet.isShowing)
    }
}
