/*
 * Exercises EditWidgetActivity end to end under Robolectric: creating a photo widget from the
 * widgets tab, editing a placed one from the library, and discarding. start() resets the static
 * state the widget code reads, and offers one locally written photo frame through remote config
 * defaults. Helpers turn gestures into direct calls. click invokes a BaseQuickAdapter's item
 * listener and then settles the looper. pickPhoto answers the document picker with a fresh PNG,
 * and choose picks an AlertDialog row. drawn and picture read the views the shadow
 * AppWidgetManager holds for a widget id. Every activity built goes into opened, so stop() can
 * close it.
 */
package com.talsano.widget

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.closeOpened
import com.talsano.shortcut.waitUntil
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.chad.library.adapter.base.BaseQuickAdapter
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.activity.EditWidgetActivity
import com.talsano.widget.activity.WidgetLibraryActivity
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.Photo
import com.talsano.widget.model.PhotoFrame
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.talsano.widget.dialog.BaseBottomSheetDialog
import com.talsano.widget.fragment.WidgetsFragment
import android.content.ComponentName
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Calendar

/**
 * J16: the photo widget editor, opened from the widgets tab's detail sheet for a new widget (saved
 * and pinned with its photos, order, interval, frame, text, font and colour) and from the library
 * for a placed widget (updated and redrawn); discarding deletes the photos added in the session.
 */
@RunWith(AndroidJUnit4::class)
class PhotoWidgetEditorTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Controllers of every activity built in a test; closeOpened in stop() takes them down so
     * screens do not leak into the next test.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun start() {
        // Must run before the PrefsUtils.putBoolean below and before any screen reads preferences.
        PrefsUtils.init(app)
        // The tab's guide animators and the native ads' pulse never stop: frames run only as the clock advances.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        // Set before MainActivity is built and removed in stop(), so the flag does not carry into
        // other tests.
        PrefsUtils.putBoolean("privacy_has_show", true)
        com.android.billingclient.api.BillingClient.TestHooks.reset()
        // An empty library, as a fresh install reads it; left null, a widget broadcast's worker could load it
        // at the same time as the test and replace what the test saved.
        WidgetManager.libraryWidgets = HashMap()
        com.talsano.widget.widgethelper.WidgetHelperFactory.helpers.clear()
        // InitState, the helper cache and batteryPercent are static and outlive a single test in
        // the same process, so they are set back here.
        startup.InitState.initialized.set(false)
        startup.InitState.receiver = null
        com.talsano.shortcut.common.utils.SystemUtils.batteryPercent = -1
        com.google.firebase.auth.FirebaseAuth.TestHooks.reset()
        // One frame offered by remote config besides "none"; its images are local files.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("photo_frames" to PrefsUtils.gson.toJson(listOf(frame))))
        // Granted up front so the picker flow in pickPhoto is not interrupted by a permission
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With pinning reported as supported, requestPinAppWidget is accepted and the shadow
        // places a widget with a new id. The tests find that id by difference.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        // Static pin state left by an earlier test would otherwise be picked up by this test's pin
        // callback.
        WidgetReceiver.pendingWidgetInfo = null
        WidgetReceiver.isPinRequested = false
    }

    @After
    fun stop() {
        closeOpened(opened)
        PrefsUtils.remove("privacy_has_show")
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(emptyMap())
    }

    /**
     * Lazy, so the 8x8 PNG is written in the temp directory on first use, in start() while
     * building the defaults. The same path serves all three images. The new-widget test compares
     * imgM with the saved frame.
     */
    private val frame: PhotoFrame by lazy {
        val image = File(System.getProperty("java.io.tmpdir"), "photo-frame-test.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        PhotoFrame(0.8f, image.path, image.path, image.path)
    }

    /**
     * Runs every main-looper task due within the next 300 ms of looper time.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun click(adapter: BaseQuickAdapter<*, *>, rv: RecyclerView, position: Int) {
        // Passes the row's view when one is laid out at that index, else the list itself. The
        // child index equals the adapter position only while the list is unscrolled.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv.getChildAt(position) ?: rv, position)
        settle()
    }

    private fun openEditor(intent: Intent): EditWidgetActivity {
        // Fails here, with a clear message, if navigation led anywhere but the editor, rather than
        // later as an odd cast.
        assertEquals(EditWidgetActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(EditWidgetActivity::class.java, intent).setup().also { opened += it }.get()
    }

    /** The add cell opens the document picker; it answers with a picture file. */
    private fun pickPhoto(editor: EditWidgetActivity, name: String): File {
        val rv = editor.binding.rvPhotos
        val adapter = rv.adapter as BaseQuickAdapter<*, *>
        val before = adapter.data.count { it is Photo }
        // The add cell is the adapter's last item. Clicking it must start an ACTION_OPEN_DOCUMENT
        // request for a result.
        click(adapter, rv, adapter.data.lastIndex)
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val picture = File(app.cacheDir, name)
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers RESULT_OK with a file Uri, as the system picker would.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The photo appears in the adapter asynchronously, so the test waits until exactly one
        // more Photo is there than before.
        waitUntil { adapter.data.count { it is Photo } == before + 1 }
        // Returns the path the editor recorded in the Photo's img. Later assertions compare it
        // with the saved list, and the discard test checks that it is deleted.
        return File((adapter.data.last { it is Photo } as Photo).img)
    }

    private fun choose(view: View, position: Int) {
        view.performClick()
        // The click on view opened this picker, so it is the latest dialog; the row is selected
        // and then confirmed with the positive button.
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.listView.performItemClick(null, position, position.toLong())
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** The placed widget shows a rendered widget or background, not the empty placeholder. */
    private fun drawn(id: Int): Boolean {
        // getViewFor is null until the widget has been given views. A drawable on either ivWidget
        // or ivBg counts as drawn, so a bare placeholder does not pass.
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id) ?: return false
        return listOf(R.id.ivWidget, R.id.ivBg).any { view.findViewById<android.widget.ImageView>(it)?.drawable != null }
    }

    /** What the placed widget shows: its rendered picture. */
    private fun picture(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        ?.let { view -> listOf(R.id.ivWidget, R.id.ivBg).firstNotNullOfOrNull { view.findViewById<android.widget.ImageView>(it)?.drawable } }

    private fun pick(list: RecyclerView, position: Int) = click(list.adapter as BaseQuickAdapter<*, *>, list, position)

    @Test
    fun newPhotoWidgetFromTheDetailSheetIsSavedAndPinned() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        // Switches to the widgets tab, then opens the detail sheet from the tab's edit entry. Its
        // save button starts the editor.
        main.findViewById<View>(R.id.navigationWidgets).performClick()
        settle()
        val tab = main.supportFragmentManager.findFragmentByTag(WidgetsFragment::class.java.name) as WidgetsFragment
        tab.binding.editEntry.performClick()
        settle()
        val sheet = ShadowDialog.getLatestDialog() as BaseBottomSheetDialog
        sheet.findViewById<View>(R.id.tvSave)!!.performClick()
        // Drains started intents until the editor's intent, dropping others the main screen
        // started on the way.
        val editor = openEditor(generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == EditWidgetActivity::class.java.name })

        val first = pickPhoto(editor, "a.png")
        val second = pickPhoto(editor, "b.png")
        // Row 1 of the order picker and row 1 of the interval picker are what the later assertions
        // read back: photoRandom true and 15 MINUTE.
        choose(editor.binding.tvOrder, 1)
        choose(editor.binding.tvTime, 1)
        // Frame row 1 is the configured frame, since the default list puts "none" first. Font row
        // 2 and colour row 2 are asserted below as "damion" and "#FF5A5A".
        pick(editor.binding.rvFrame, 1)
        editor.binding.tvText.performClick()
        editor.binding.etText.setText("Us")
        editor.binding.tvTextConfirm.performClick()
        pick(editor.binding.rvFont, 2)
        pick(editor.binding.rvFontColor, 2)

        val provider = ComponentName(app, Widget4x2Provider::class.java)
        // Ids present before saving; the widget placed by tvSave is the single new id. single
        // fails if none or several appeared.
        val before = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).toSet()
        editor.binding.tvSave.performClick()
        val placed = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).single { it !in before }
        // The widget info is stored asynchronously after pinning, so it is polled until present.
        waitUntil { WidgetManager.getWidgetInfo(placed, WidgetSize.MEDIUM.ordinal) != null }

        val saved = WidgetManager.getWidgetInfo(placed, WidgetSize.MEDIUM.ordinal)!!
        assertTrue(WidgetManager.getWidgetLibrary()[WidgetSize.MEDIUM.ordinal]!!.any { it.id == saved.id })
        // photos pairs the paths, in pick order, with the interval count; the time unit is stored
        // separately in timeUnit.
        assertEquals(listOf(first.path, second.path), saved.photos!!.first)
        assertEquals(15, saved.photos!!.second)
        assertEquals(Calendar.MINUTE, saved.timeUnit)
        assertTrue(saved.photoRandom)
        assertEquals(frame.imgM, saved.photoFrame?.imgM)
        assertEquals("Us", saved.text)
        assertEquals("damion", saved.font)
        assertEquals("#FF5A5A", saved.textColor)
        waitUntil { drawn(placed) }
        assertTrue("drawn on the home screen", drawn(placed))
        // The pin callback opens the success page and closes the editor.
        waitUntil { editor.isFinishing }
        assertTrue(editor.isFinishing)
        // Drains started intents looking for the success page, which must be among them.
        assertTrue(generateSequence { shadowOf(editor).nextStartedActivity }.any { it.component?.className?.endsWith(".AddSuccessActivity") == true })
    }

    @Test
    fun placedPhotoWidgetFromTheLibraryIsUpdatedAndRedrawn() {
        // A photo widget saved and pinned, as the editor does for a new one; the launcher places it.
        val placed = WidgetManager.createPhotoWidget().apply { text = "Old" }
        // Saved to the MEDIUM library first, so that the library screen opened below lists it.
        WidgetManager.saveWidgetLibrary(WidgetSize.MEDIUM, placed)
        val provider = ComponentName(app, Widget4x2Provider::class.java)
        val before = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).toSet()
        // requestPinWidget must report success; the shadow then adds one widget id under the 4x2
        // provider.
        assertTrue(WidgetManager.requestPinWidget(app, WidgetSize.MEDIUM, placed))
        val widgetId = AppWidgetManager.getInstance(app).getAppWidgetIds(provider).single { it !in before }
        waitUntil { WidgetManager.getWidgetInfo(widgetId, WidgetSize.MEDIUM.ordinal) != null && drawn(widgetId) }
        // Kept by reference: the test later waits until the widget shows a different drawable
        // object.
        val oldPicture = picture(widgetId)

        val library = Robolectric.buildActivity(WidgetLibraryActivity::class.java,
            Intent(app, WidgetLibraryActivity::class.java).putExtra("source", "home_list").putExtra("widgetSize", WidgetSize.MEDIUM.ordinal)).setup().also { opened += it }.get()
        // The library is read off the main thread.
        waitUntil { (library.findViewById<RecyclerView>(R.id.rvWidgets)?.adapter as? WidgetAdapter)?.data?.isNotEmpty() == true }
        val rv = library.findViewById<RecyclerView>(R.id.rvWidgets)
        val adapter = rv.adapter as WidgetAdapter
        // Taps the placed widget's row, so the library starts the editor for it.
        click(adapter, rv, adapter.data.indexOfFirst { it.id == placed.id })
        val editor = openEditor(shadowOf(library).nextStartedActivity)

        editor.binding.tvText.performClick()
        editor.binding.etText.setText("New")
        editor.binding.tvTextConfirm.performClick()
        // Adds a photo as well as the new text, so the save has content to redraw.
        pickPhoto(editor, "c.png")
        editor.binding.tvSave.performClick()
        waitUntil { WidgetManager.getWidgetInfo(widgetId, WidgetSize.MEDIUM.ordinal)?.text == "New" }

        assertEquals("New", WidgetManager.getWidgetInfo(widgetId, WidgetSize.MEDIUM.ordinal)!!.text)
        // A redraw sets a new drawable on the widget's view, so a reference other than oldPicture
        // proves the widget was drawn again.
        waitUntil { picture(widgetId) !== oldPicture }
        assertTrue("redrawn", picture(widgetId) !== oldPicture)
        // The success page starts asynchronously after saving, so the test waits for a started
        // intent before checking that the editor is finishing.
        waitUntil { shadowOf(editor).peekNextStartedActivity() != null }
        assertTrue(editor.isFinishing)
        assertEquals("AddSuccessActivity", shadowOf(editor).nextStartedActivity.component!!.className.substringAfterLast('.'))
    }

    @Test
    fun discardingDeletesTheAddedPhotos() {
        // Opened directly with a new photo widget at SMALL size, bypassing the tab and library.
        val editor = openEditor(Intent(app, EditWidgetActivity::class.java)
            .putExtra(EditWidgetActivity.EXTRA_WIDGET, WidgetManager.createPhotoWidget())
            .putExtra(EditWidgetActivity.EXTRA_SIZE, WidgetSize.SMALL.ordinal)
            .putExtra(EditWidgetActivity.EXTRA_SOURCE, "home_list"))
        val added = pickPhoto(editor, "d.png")
        assertTrue(added.exists())
        editor.binding.ivBack.performClick()
        // The photo added in this session is gone as soon as back is pressed, before anything runs
        // on the looper.
        assertFalse(added.exists())
        assertTrue(editor.isFinishing)
    }
}
