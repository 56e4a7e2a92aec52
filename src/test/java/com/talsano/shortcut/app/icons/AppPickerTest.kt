/*
 * Checks the app-picker bottom sheet that AppListViewModel opens: it lists the installed launcher
 * apps, narrows them as the search text changes, ignores a second open while showing, and emits
 * the picked app paired with the request code given at open. The test first registers a
 * data-binding mapper for the picker's row layout, then installs three apps, opens the sheet, and
 * polls the main looper until the adapter's data shows each step. Picks arrive on the view model's
 * chooseAppInfo flow through a coroutine on the main dispatcher, which the test cancels at the
 * end.
 */
package com.talsano.shortcut.app.icons

import android.os.Looper
import android.widget.EditText
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBinderMapper
import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtil
import androidx.databinding.MergedDataBinderMapper
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import appinfo.AppInfo
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.applist.manager.AppListManager
import com.talsano.shortcut.app.applist.viewmodel.AppListViewModel
import com.talsano.shortcut.installLauncherApp
import com.talsano.shortcut.databinding.ItemAppListBindingImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app picker the icon pack (re-pick a row's app) and the DIY icons screen use: a bottom sheet
 * of the installed launcher apps, searched by name prefix; a pick comes back with the caller's code.
 */
@RunWith(AndroidJUnit4::class)
class AppPickerTest {
    /**
     * Polls up to 200 times. Each round drains the main looper's queue and returns as soon as
     * check passes, otherwise sleeps 10 ms so background loading can post its result. After about
     * 2 s it returns silently and the next assertion reports the failure.
     */
    private fun idleUntil(check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
    }

    /**
     * The app's DataBinderMapperImpl comes into the build with the Application (issue 2); until
     * then the picker's data-binding row is mapped here, as that mapper maps it.
     */
    private fun mapPickerRow() {
        // Reads DataBindingUtil's private static mapper by reflection; the cast throws
        // ClassCastException if it is not a MergedDataBinderMapper.
        val field = DataBindingUtil::class.java.getDeclaredField("sMapper").apply { isAccessible = true }
        val merged = field.get(null) as MergedDataBinderMapper
        // The added mapper binds only item_app_list views carrying the layout tag. For any other
        // layout or tag it returns null or 0, so the other mappers in the merged set can answer.
        merged.addMapper(object : DataBinderMapper() {
            override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
                if (layoutId == R.layout.item_app_list && view.tag == "layout/item_app_list_0") ItemAppListBindingImpl(component, view) else null

            // Binding several root views at once is never mapped here.
            override fun getDataBinder(component: DataBindingComponent?, view: Array<out View>?, layoutId: Int): ViewDataBinding? = null

            override fun getLayoutId(tag: String?): Int = if (tag == "layout/item_app_list_0") R.layout.item_app_list else 0

            override fun convertBrIdToString(localId: Int): String? = null
        })
    }

    @Test
    fun searchAndPickAnApp() {
        mapPickerRow()
        // A bare AppCompatActivity is enough to own the view model and host the dialog.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        installLauncherApp(activity, "com.example.mail", "Mail")
        installLauncherApp(activity, "com.example.maps", "Maps")
        installLauncherApp(activity, "com.example.camera", "Camera")

        // The view model's appListManager is set by hand before the sheet opens.
        val viewModel = ViewModelProvider(activity)[AppListViewModel::class.java]
        viewModel.appListManager = AppListManager(activity)
        val picks = mutableListOf<Pair<AppInfo, Int>>()
        // Dispatchers.Main runs on Robolectric's main looper, so picks are only added while
        // idleUntil idles it.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch { viewModel.chooseAppInfo.collect { picks.add(it) } }

        // 3 is the request code the pick must carry back.
        viewModel.showAppListDialog(activity, 3, "diy_icon")
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        // Waits for at least four rows: the three installed apps plus this app's own launcher
        // entry.
        idleUntil { (viewModel.appListAdapter?.data?.size ?: 0) >= 4 }
        // the app's own launcher entry is listed too
        assertEquals(setOf("Mail", "Maps", "Camera", activity.getString(R.string.app_name)), viewModel.appListAdapter!!.data.map { it.appName }.toSet())

        // Typing "ma" leaves only Mail and Maps.
        dialog.findViewById<EditText>(R.id.etSeatch).setText("ma")
        idleUntil { viewModel.appListAdapter?.data?.size == 2 }
        assertEquals(setOf("Mail", "Maps"), viewModel.appListAdapter!!.data.map { it.appName }.toSet())

        // A second call while the sheet is open opens nothing more.
        viewModel.showAppListDialog(activity, 5, "diy_icon")
        // The same dialog object is still the latest, so no second sheet opened, and that call's
        // code 5 is not the one the pick carries below.
        assertTrue(dialog === ShadowDialog.getLatestDialog())

        val rv = dialog.findViewById<RecyclerView>(R.id.rvApps)
        // Measured and laid out so the list has bound rows before the click is simulated.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        val adapter = viewModel.appListAdapter!!
        val index = adapter.data.indexOfFirst { it.appName == "Maps" }
        // Calls the adapter's click listener directly with the index of Maps, as a tap on that row
        // would.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv, index)
        idleUntil { picks.isNotEmpty() }

        // Exactly one pick: the Maps app with the request code 3 from the first open, and the
        // sheet has closed.
        assertEquals(1, picks.size)
        assertEquals("com.example.maps", picks[0].first.activityInfo.packageName)
        assertEquals(3, picks[0].second)
        assertFalse(dialog.isShowing)
        // Cancels the collector so it does not outlive the test.
        scope.cancel()
    }
}
