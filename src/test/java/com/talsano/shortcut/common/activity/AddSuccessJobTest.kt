/*
 * Drives AddSuccessActivity through its intent extras and static starters, and checks the success
 * text each source shows and where OK, the back arrow and system Back lead. A page started by a
 * starter is rebuilt with Robolectric from the intent that the starter queued on a host activity,
 * and the main looper is idled before the text is read. Navigation is read from the application
 * shadow's nextStartedActivity, which also removes the intent it returns, so a later assertNull
 * sees only intents started after it.
 */
package com.talsano.shortcut.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.MainActivity
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** J27: the add-success page says what was added and OK or Back leads back home. */
@RunWith(AndroidJUnit4::class)
class AddSuccessJobTest {
    /**
     * A native ad another test left ready renders at once, and its button's endless pulse would
     * keep idle() running: frames run only as the clock advances.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @Test
    fun iconSuccessThenOkGoesHome() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, AddSuccessActivity::class.java)
            .putExtra("source", AddSuccessActivity.ICON).putExtra(AddSuccessActivity.GOTOMAIN, true)
        val page = Robolectric.buildActivity(AddSuccessActivity::class.java, intent).setup().get()
        // Runs posted work so the page's text is set; frames stay paused as pauseFrames set them.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.install_successfully), page.findViewById<TextView>(R.id.tvSuccess).text.toString())

        page.findViewById<View>(R.id.btnOK).performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // OK opens home on the widgets tab through the select_tab extra, and the page finishes.
        assertEquals("widgets", home.getStringExtra("select_tab"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun savedWidgetAndSetWallpaperPagesThenBack() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A plain Activity hosts the static starters; its shadow records the intents they start.
        val editor = Robolectric.buildActivity(Activity::class.java).setup().get()
        val widget = WidgetInfo("w-1", "img/w-1.png", category = "calendar").apply { name = "w-1"; widgetLayout = 100 }
        // As the widget editor does after a save.
        AddSuccessActivity.startWidget(editor, widget, WidgetSize.SMALL.ordinal, AddSuccessActivity.EDIT_WIDGET, true)
        // nextStartedActivity takes the intent startWidget queued off the shadow, so the later
        // startImage intent is the next one returned.
        val saved = Robolectric.buildActivity(AddSuccessActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.save_successfully), saved.findViewById<TextView>(R.id.tvSuccess).text.toString())
        val list = saved.findViewById<RecyclerView>(R.id.rvWidget)
        assertEquals(View.VISIBLE, list.visibility)
        // The widget list holds exactly the one widget passed to startWidget; single fails on any
        // other count.
        assertEquals("w-1", ((list.adapter as BaseQuickAdapter<*, *>).data.single() as WidgetInfo).name)
        saved.findViewById<View>(R.id.ivBack).performClick()
        // Taking the home intent off here leaves nothing queued, so the assertNull below sees only
        // what Back starts.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(saved.isFinishing)

        // As the wallpaper screen does after setting one: no way home but Back, which only closes.
        AddSuccessActivity.startImage(editor, AddSuccessActivity.WALL, "https://example.invalid/w.png")
        val wall = Robolectric.buildActivity(AddSuccessActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The WALL source shows its own success text.
        assertEquals(app.getString(R.string.set_up_successfully), wall.findViewById<TextView>(R.id.tvSuccess).text.toString())
        wall.onBackPressed()
        // Back on this page starts nothing and only finishes it.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(wall.isFinishing)
    }
}
