package com.talsano.widget

import com.talsano.shortcut.closeOpened
import com.talsano.shortcut.waitUntil
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.activity.WidgetLibraryActivity
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.provider.Widget2x2Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * J15: the widget library lists the saved widgets of each size, deletes one, and (opened from a
 * placed widget) binds the chosen one to that widget's id.
 */
@RunWith(AndroidJUnit4::class)
class WidgetLibraryTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun start() {
        PrefsUtils.init(app)
        // Signed out: a signed-in user's library goes to the backend (a sign-in may be left from another test).
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        // Frames run only as the clock advances (endless animators elsewhere on screen).
        ShadowChoreographer.setPaused(true)
        // An empty library, as a fresh install reads it; left null, a widget broadcast's worker could load it
        // at the same time as the test and replace what the test saved.
        WidgetManager.libraryWidgets = HashMap()
        com.talsano.widget.widgethelper.WidgetHelperFactory.helpers.clear()
        startup.InitState.initialized.set(false)
        startup.InitState.receiver = null
        com.talsano.shortcut.common.utils.SystemUtils.batteryPercent = -1
    }

    @org.junit.After
    fun stop() = closeOpened(opened)

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun widget(id: String) = WidgetInfo(id, "img/$id.png", category = "calendar").apply { name = id; widgetLayout = 100 }

    private fun open(vararg extras: Pair<String, Any>): RecyclerView {
        val intent = Intent(app, WidgetLibraryActivity::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val library = Robolectric.buildActivity(WidgetLibraryActivity::class.java, intent).setup().also { opened += it }.get()
        // The library is read off the main thread: wait for it.
        waitUntil { (library.findViewById<RecyclerView>(R.id.rvWidgets)?.adapter as? WidgetAdapter)?.data?.isNotEmpty() == true }
        return library.findViewById(R.id.rvWidgets)
    }

    @Test
    fun listsSavedWidgetsBySizeAndDeletesOne() {
        WidgetManager.saveWidgetLibrary(WidgetSize.SMALL, widget("lib-small"))
        WidgetManager.saveWidgetLibrary(WidgetSize.LARGE, widget("lib-large"))
        val rv = open("source" to "home_list", "widgetSize" to WidgetSize.SMALL.ordinal)
        val adapter = rv.adapter as WidgetAdapter
        assertTrue(adapter.data.any { it.id == "lib-small" })
        assertFalse(adapter.data.any { it.id == "lib-large" })

        val position = adapter.data.indexOfFirst { it.id == "lib-small" }
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        adapter.getOnItemChildClickListener()!!.onItemChildClick(adapter, rv, position)
        assertFalse(adapter.data.any { it.id == "lib-small" })
        assertFalse(WidgetManager.getWidgetLibrary()[WidgetSize.SMALL.ordinal].orEmpty().any { it.id == "lib-small" })
        assertTrue(WidgetManager.getWidgetLibrary()[WidgetSize.LARGE.ordinal]!!.any { it.id == "lib-large" })
    }

    @Test
    fun placedWidgetIsReboundToTheChosenOne() {
        WidgetManager.saveWidgetLibrary(WidgetSize.SMALL, widget("lib-rebind"))
        // An empty widget placed from the launcher; tapping it opens the library for its id.
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget2x2Provider::class.java, R.layout.widget_layout_small_empty)
        val rv = open("source" to "widget", "widgetSize" to WidgetSize.SMALL.ordinal, "appWidgetId" to widgetId)
        val adapter = rv.adapter as WidgetAdapter
        val position = adapter.data.indexOfFirst { it.id == "lib-rebind" }
        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv, position)
        waitUntil { WidgetManager.getWidgetInfo(widgetId, WidgetSize.SMALL.ordinal) != null }
        assertEquals("lib-rebind", WidgetManager.getWidgetInfo(widgetId, WidgetSize.SMALL.ordinal)!!.id)
    }
}
