/*
 * Checks that the rows on MainActivity's Mine tab and on SettingActivity start the expected
 * screens or intents. Every test begins with the privacy consent flag set, so no consent dialog
 * covers the screens, and removes the flag afterwards. Rows are found by their string resource in
 * the BaseQuickAdapter's data, scrolled into view, checked by their label and clicked. The intent
 * each click started is then read from the application's shadow with next().
 */
package com.talsano.shortcut.app.setting

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.faq.FaqActivity
import com.talsano.shortcut.app.guide.GuideIconActivity
import com.talsano.shortcut.app.guide.GuideWidgetActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J24 (the Mine tab's rows) and J25 (the settings screen). */
@RunWith(AndroidJUnit4::class)
class MineJobsTest {
    /**
     * A getter, so the application context is fetched again on every use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun consent() = PrefsUtils.putBoolean("privacy_has_show", true)

    @After
    fun reset() = PrefsUtils.remove("privacy_has_show")

    /**
     * Advances the main looper's clock by one second, which runs posted and delayed work due
     * within that time, not only the work due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    /**
     * Pops the oldest intent the application was asked to start, or returns null when none is
     * queued. Each call consumes one intent.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    private fun rowText(list: RecyclerView, text: Int): String {
        // Finds the row by its Settings resID. If no row matches, indexOfFirst returns -1 and the
        // view holder lookup then fails on the !!.
        val position = (list.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { it is Settings && it.resID == text }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tvItem).text.toString()
    }

    /** Scrolls to the list row of the given text and taps it. */
    private fun tapRow(list: RecyclerView, text: Int) {
        val position = (list.adapter as BaseQuickAdapter<*, *>).data.indexOfFirst { it is Settings && it.resID == text }
        // A row's view holder exists only once the row is scrolled into view, so scrolling comes
        // before the lookup.
        list.scrollToPosition(position)
        idle()
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // startsWith is used rather than equals, because a row's text may carry more after its
        // label.
        assertTrue(row.findViewById<TextView>(R.id.tvItem).text.startsWith(list.context.getString(text)))
        row.performClick()
        idle()
    }

    @Test
    fun mineTabRowsOpenTheirPages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigationSetting).performClick()
        idle()
        // Drains the intents started while the main screen and its tab opened, so later next()
        // calls see only the intents from row taps.
        while (next() != null) { }
        val rows = main.findViewById<RecyclerView>(R.id.rvSettings)
        assertTrue(rows.isShown)

        tapRow(rows, R.string.faq)
        // Only the update row carries the version after its label.
        assertEquals(main.getString(R.string.faq), rowText(rows, R.string.faq))
        assertEquals(FaqActivity::class.java.name, next()!!.component!!.className)
        tapRow(rows, R.string.how_to_get_app_icons)
        assertEquals(GuideIconActivity::class.java.name, next()!!.component!!.className)
        tapRow(rows, R.string.how_to_get_widgets)
        assertEquals(GuideWidgetActivity::class.java.name, next()!!.component!!.className)
        tapRow(rows, R.string.share_this_app)
        // Sharing goes through a chooser intent, so only its action is compared.
        assertEquals(Intent.ACTION_CHOOSER, next()!!.action)
        main.findViewById<View>(R.id.ivSettings).performClick()
        assertEquals(SettingActivity::class.java.name, next()!!.component!!.className)
    }

    @Test
    fun settingsRowsOpenLinksAndAccount() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val rows = settings.findViewById<RecyclerView>(R.id.rvSettings)
        // The settings list has exactly five rows.
        assertEquals(5, rows.adapter!!.itemCount)

        tapRow(rows, R.string.privacy_policy)
        val link = next()!!
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(PrivacyPolicyUrl.URL, link.dataString)
        tapRow(rows, R.string.about_us)
        // The about row starts no activity.
        assertNull(next())
        tapRow(rows, R.string.user_account)
        assertEquals(AccountActivity::class.java.name, next()!!.component!!.className)
    }
}

/**
 * Reads PrivacyDialogFragment's constant, so the test compares against the same URL value that
 * fragment defines.
 */
private object PrivacyPolicyUrl {
    const val URL = com.talsano.shortcut.app.privacy.PrivacyDialogFragment.PRIVACY_POLICY_URL
}
