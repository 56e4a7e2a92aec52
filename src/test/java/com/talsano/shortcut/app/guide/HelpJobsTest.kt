/*
 * Drives the FAQ screen, the help hub and the two guide screens under Robolectric, checking what
 * each shows and which activity a tap starts. The FAQ test reads the RecyclerView's bound rows by
 * walking their TextViews. The Compose tests launch each activity with ActivityScenario and find
 * nodes by the text of string resources. Two preference keys are cleared before and after every
 * test, so a rating prompt left by one test cannot leak into the next.
 */
package com.talsano.shortcut.app.guide

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.faq.FaqActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J26: the FAQ screen, the help hub, the icon and widget guides (Compose) and the rate dialog. */
@RunWith(AndroidJUnit4::class)
class HelpJobsTest {
    /**
     * createEmptyComposeRule sets no content of its own; it reaches the Compose hierarchy of
     * whatever activity ActivityScenario launches inside each test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use fetches the Application of the running test instead of keeping one
     * across tests.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun text(id: Int) = app.getString(id)

    /**
     * Runs both before and after each test. The rate-dialog test leaves show_rate_guide set, and
     * clearing it keeps the plain widget-guide case free of the dialog whatever order the tests
     * run in.
     */
    @Before @After
    fun reset() {
        PrefsUtils.remove("show_rate_guide")
        PrefsUtils.remove("widget_save_success")
    }

    @Test
    fun faqListsQuestionsAndAnswers() {
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        // Idles the main looper so posted work, such as the list's first layout, runs before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = faq.findViewById<RecyclerView>(R.id.rvFaq)
        // Counts the adapter's items, not the attached children, which are only the rows laid out
        // so far.
        assertEquals(6, list.adapter!!.itemCount)
        // Gathers every TextView text under each attached row; the first question and its answer
        // must both be among them.
        val shown = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
        assertTrue(shown.contains(text(R.string.faq_q1_title)))
        assertTrue(shown.contains(text(R.string.faq_q1_content)))
    }

    /**
     * Depth-first walk: a TextView yields its text, a ViewGroup the texts of all its children in
     * order, and any other view yields nothing.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun helpHubOpensTheGuides() {
        ActivityScenario.launch(HelpComposeActivity::class.java).use {
            compose.onNodeWithText(text(R.string.how_to_get_app_icons)).performClick()
            // nextStartedActivity takes the oldest recorded start off the queue, so each assertion
            // checks the start caused by the click just before it.
            assertEquals(GuideIconActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            compose.onNodeWithText(text(R.string.how_to_get_widgets)).performClick()
            assertEquals(GuideWidgetActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        ActivityScenario.launch(GuideIconActivity::class.java).use {
            compose.onNodeWithText(text(R.string.guide_1)).assertExists()
        }
        ActivityScenario.launch(GuideWidgetActivity::class.java).use {
            compose.onNodeWithText(text(R.string.first_method)).assertExists()
            // Launched without extras, the widget guide shows no rate dialog; the next test adds
            // the source extra and gets it.
            compose.onNodeWithText(text(R.string.rate_title)).assertDoesNotExist()
        }
    }

    @Test
    fun widgetGuideAfterASaveAsksForARatingThatOpensTheStore() {
        // The source extra set to widget_detail is the case in which the widget guide opens with
        // the rate dialog.
        val intent = Intent(app, GuideWidgetActivity::class.java).putExtra("source", "widget_detail")
        ActivityScenario.launch<GuideWidgetActivity>(intent).use {
            compose.onNodeWithText(text(R.string.rate_title)).assertExists()
            // Showing the dialog also sets show_rate_guide, which reset() clears again afterwards.
            assertTrue(PrefsUtils.getBoolean("show_rate_guide", false))
            // Index 4 is the fifth node carrying that text; the lookup throws if fewer are shown.
            compose.onAllNodesWithText("\u2606")[4].performClick()
            compose.onNodeWithText(text(R.string.rate_submit)).performClick()
            // Submitting the chosen rating starts a VIEW intent aimed at the package checked
            // below, and the dialog closes.
            val store = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("com.android.vending", store.`package`)
            compose.onNodeWithText(text(R.string.rate_title)).assertDoesNotExist()
        }
    }
}
