package com.talsano.shortcut.common.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J27: the add-success page says what was added and OK leads back home. */
@RunWith(AndroidJUnit4::class)
class AddSuccessJobTest {
    @Test
    fun iconSuccessThenOkGoesHome() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, AddSuccessActivity::class.java)
            .putExtra("source", AddSuccessActivity.ICON).putExtra(AddSuccessActivity.GOTOMAIN, true)
        val page = Robolectric.buildActivity(AddSuccessActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.install_successfully), page.findViewById<TextView>(R.id.tvSuccess).text.toString())

        page.findViewById<View>(R.id.btnOK).performClick()
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals("widgets", home.getStringExtra("select_tab"))
        assertTrue(page.isFinishing)
    }
}
