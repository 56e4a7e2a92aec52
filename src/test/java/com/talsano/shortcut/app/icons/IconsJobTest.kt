/*
 * Runs the icon screens end to end under Robolectric: the Icons tab inside MainActivity, an icon
 * pack's detail screen, and the DIY icons screen. Packs come from the backend BackendRule serves,
 * read once through IconsViewModel and handed to IconDetailActivity as a parcelable extra. The
 * tests install launcher apps with installLauncherApp so pack icons match by package, pick apps
 * through the picker sheet, and read results from Robolectric's ShortcutManager pinned list and
 * the started-activity queue. Choreographer frames are paused and the ad helper is reset around
 * each test, so animations and ad loads advance only as waitUntil or idleFor moves the clock.
 */
package com.talsano.shortcut.app.icons

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.installLauncherApp
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.icons.activity.CustomIconsActivity
import com.talsano.shortcut.app.icons.activity.IconDetailActivity
import com.talsano.shortcut.app.icons.adapter.ChangeIconAdapter
import com.talsano.shortcut.app.icons.adapter.CustomIconAdapter
import com.talsano.shortcut.app.icons.fragment.IconsFragment
import com.talsano.shortcut.app.icons.model.IconBean
import com.talsano.shortcut.app.icons.viewmodel.IconsViewModel
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.databinding.FragmentChangeIconBinding
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import activity.GemsCenterActivity
import iconmodel.IconData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import repository.GemsDataSource
import repository.GemsRepository
import standin.ads.AdStandIn

/**
 * J8 (the Icons tab), J9 (an icon pack: icons matched to the installed apps, re-picked, installed
 * as pinned shortcuts, a VIP pack unlocked by gems or a rewarded ad) and J10 (DIY icons: an app
 * picked, an image picked and cropped, renamed), against the backend stand-in, the
 * ad stand-in, uCrop's stand-in and Robolectric's ShortcutManager.
 */
@RunWith(AndroidJUnit4::class)
class IconsJobTest {
    /**
     * Serves the pack list and the second, empty page that ends paging.
     */
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        // The pack detail's native ads pulse their button without end: frames then run only as
        // the test advances the clock.
        ShadowChoreographer.setPaused(true)
        // Initialised before anything else, as the tests write gems and unlock flags through
        // PrefsUtils.
        PrefsUtils.init(app)
        // Clears what the ad helper was set to by a previous test, such as failAllLoads set in
        // stop().
        AdStandIn.reset()
        // Android names the process after the package; the shortcut's launch URI is built from it.
        if (app.applicationInfo.processName == null) app.applicationInfo.processName = app.packageName
    }

    @After
    fun stop() {
        // The screens' ad loads finish here, not in a later test, and leave no native ad ready
        // (the Icons tab preloads the next one, which a later test's screen would show).
        AdStandIn.failAllLoads = true
        // Advances the paused main looper by 30 seconds so pending ad loads run out now, failing
        // because of the flag just set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The empty loop repeats the call until it returns null, so it ends only when no such ad
        // is left.
        while (AdManager.getFirstInterstitialAd("detailNative") != null) Unit
        AdStandIn.reset()
    }

    /**
     * Delegates to the shared helper, with a 20 ms step unless a test passes its own.
     */
    private fun waitUntil(step: Duration = Duration.ofMillis(20), done: () -> Boolean) =
        com.talsano.shortcut.waitUntil(step, done)

    /**
     * The shortcuts the app has pinned, as Robolectric's ShortcutManager records them.
     */
    private fun pinned(): List<ShortcutInfo> = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts

    /** The pack as the Icons tab has it from the backend. */
    private fun pack(name: String): IconBean = runBlocking {
        // A fresh view model's first page, collected UNDISPATCHED so the emitted list is not
        // missed before loadData runs.
        val viewModel = IconsViewModel()
        val next = async(start = CoroutineStart.UNDISPATCHED) { viewModel.iconList.first() }
        viewModel.loadData(false)
        // first throws NoSuchElementException if no pack has that name.
        next.await()!!.list!!.first { it.name == name }
    }

    private fun openPack(bean: IconBean): ActivityController<IconDetailActivity> {
        // The pack travels as the ICON parcelable extra, the key the tab's row click also sets.
        val intent = Intent(app, IconDetailActivity::class.java).putExtra(IconDetailActivity.ICON, bean)
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(IconDetailActivity::class.java, intent).setup()
    }

    private fun packBinding(activity: IconDetailActivity): FragmentChangeIconBinding {
        // Takes the first fragment that has a view, which here is the pack screen's content.
        val fragment = activity.supportFragmentManager.fragments.first { it.view != null }
        return FragmentChangeIconBinding.bind(fragment.requireView())
    }

    private fun laidOut(rv: RecyclerView, height: Int = 4000): RecyclerView {
        // An exact 1080 width and the given height, so the list binds as many rows as fit; a small
        // height leaves later rows unbound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, height)
        return rv
    }

    /**
     * Lays the list out first, then returns the row's view; throws if that position is not bound
     * within the laid-out height.
     */
    private fun row(rv: RecyclerView, position: Int): View = laidOut(rv).findViewHolderForAdapterPosition(position)!!.itemView

    /** Picks an app in the open app-picker sheet, as a tap on its row does. */
    private fun pickApp(name: String) {
        // The sheet opens from posted work after the click, so it is waited for.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val rv = dialog.findViewById<RecyclerView>(R.id.rvApps)
        // The picker's rows come from a load that finishes later, so their count is polled.
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as com.chad.library.adapter.base.BaseQuickAdapter<appinfo.AppInfo, *>
        // Laid out so the click listener works on bound rows.
        laidOut(rv)
        // Passes the index of the first app whose name matches.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv, adapter.data.indexOfFirst { it.appName == name })
    }

    @Test
    fun iconsTabListsThePacksAndOpensOne() {
        // SELECT_TAB set to ICONS opens MainActivity on the Icons tab.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.SELECT_TAB, MainActivity.ICONS)).setup().get()
        // The fragment is looked up by its class name, used as its tag.
        val fragment = main.supportFragmentManager.findFragmentByTag(IconsFragment::class.java.name) as IconsFragment
        waitUntil { fragment.iconsAdapter.data.isNotEmpty() }

        assertTrue(fragment.isVisible)
        assertTrue(main.binding.navigationIcons.isSelected)
        // filterIsInstance keeps only the pack items and drops any other item types the adapter
        // holds.
        val names = fragment.iconsAdapter.data.filterIsInstance<IconBean>().map { it.name }
        assertEquals(listOf("Soft Round", "Line Art", "Gold Edge", "Candy", "Mono"), names)
        val rv = laidOut(fragment.binding.rvIcons)
        assertEquals("Soft Round", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString())
        // The VIP badge marks the VIP pack only.
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.ivVip).visibility)
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivVip).visibility)

        // The next page is empty: nothing is added and paging ends.
        val loadMore = fragment.iconsAdapter.loadMoreModule
        // Load-more is enabled once the first page has arrived and reports more to load.
        waitUntil { loadMore.isEnableLoadMore }
        // Starts loading page 2, which the backend returns empty.
        loadMore.loadMoreToLoading()
        // An empty page with no more to load turns load-more off.
        waitUntil { !loadMore.isEnableLoadMore }
        assertFalse(loadMore.isEnableLoadMore)
        assertEquals(5, fragment.iconsAdapter.data.filterIsInstance<IconBean>().size)

        // Laid out again: the list changed as paging ended.
        row(rv, 1).performClick()
        // The row click starts IconDetailActivity with the tapped pack; position 1 is Line Art.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(IconDetailActivity::class.java.name, started.component!!.className)
        assertEquals("Line Art", started.getParcelableExtra<IconBean>(IconDetailActivity.ICON)!!.name)
    }

    @Test
    fun packMatchesInstalledAppsRepicksAndInstallsAll() {
        // Camera and gallery match icons in Soft Round; notes matches none and is assigned by hand
        // below.
        installLauncherApp(app, "com.example.camera", "Camera")
        installLauncherApp(app, "com.example.gallery", "Gallery")
        installLauncherApp(app, "com.example.notes", "Notes")
        val controller = openPack(pack("Soft Round"))
        val activity = controller.get()
        val binding = packBinding(activity)
        val adapter = binding.rvIcons.adapter as ChangeIconAdapter
        // Soft Round has five icons, and the rows arrive asynchronously.
        waitUntil { adapter.data.size == 5 }

        // Matched icons come first, each with its app, and start selected.
        assertEquals(listOf("gallery", "camera"), adapter.data.take(2).map { it.pkgName })
        assertEquals(listOf("com.example.gallery", "com.example.camera"), adapter.data.take(2).map { it.appInfo!!.activityInfo.packageName })
        assertTrue(adapter.data.drop(2).all { it.appInfo == null })
        // The install-all label counts the selected icons that have an app: 2 now, 3 after the
        // re-pick.
        waitUntil { binding.tvInstallAll.text == app.getString(R.string.install_icon_count, "2") }
        assertEquals(app.getString(R.string.install_icon_count, "2"), binding.tvInstallAll.text.toString())
        // A non-VIP pack shows no unlock bar.
        assertEquals(View.GONE, binding.layoutUnlock.llUnlock.visibility)

        // An unmatched row gets an app from the picker.
        row(binding.rvIcons, 2).findViewById<View>(R.id.ivIconEdit).performClick()
        // The edit tap on row 2 opened the picker; Notes is assigned to that row.
        pickApp("Notes")
        waitUntil { adapter.data[2].appInfo != null }
        assertEquals("com.example.notes", adapter.data[2].appInfo!!.activityInfo.packageName)
        assertEquals(app.getString(R.string.install_icon_count, "3"), binding.tvInstallAll.text.toString())

        // Lets a second of posted work and frames run before the install-all tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        binding.tvInstallAll.performClick()
        // Each pin request shows the launcher's dialog over the screen: the screen pauses and
        // resumes, and the next icon follows.
        for (n in 1..3) {
            // Waits until the nth of the three selected icons is pinned.
            waitUntil(Duration.ZERO) { pinned().size >= n }
            // One pause/resume cycle per pin lets the next request go; three cycles for three
            // icons.
            controller.pause().resume()
        }
        // After the last pin the screen starts its success activity.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(setOf("Gallery", "Camera", "Notes"), pinned().map { it.shortLabel.toString() }.toSet())
        val notes = pinned().first { it.shortLabel == "Notes" }
        // The shortcut's intent carries the app's package and main activity as extras.
        assertEquals("com.example.notes", notes.intent!!.getStringExtra("packageName"))
        assertEquals("com.example.notes.Main", notes.intent!!.getStringExtra("mainActivity"))
        assertEquals(AddSuccessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun vipPackUnlocksWithGems() {
        // 600 gems before the screen opens; the unlock below leaves 100, so it costs 500.
        PrefsUtils.putInt(GemsDataSource.KEY_GEMS, 600)
        val bean = pack("Gold Edge")
        assertTrue(bean.isVip)
        val activity = openPack(bean).get()
        val binding = packBinding(activity)
        val adapter = binding.rvIcons.adapter as ChangeIconAdapter
        waitUntil { adapter.data.isNotEmpty() }

        // A locked VIP pack shows the unlock bar and each row's unlock button, and hides
        // install-all.
        assertEquals(View.VISIBLE, binding.layoutUnlock.llUnlock.visibility)
        assertEquals(View.GONE, binding.tvInstallAll.visibility)
        assertEquals(View.VISIBLE, row(binding.rvIcons, 0).findViewById<View>(R.id.btnUnlock).visibility)

        binding.layoutUnlock.gemsUnlock.performClick()
        // Waits for both the unlocked rows and the install-all button, since the assertions below
        // read both.
        waitUntil { adapter.data.all { it.unlocked } && binding.tvInstallAll.visibility == View.VISIBLE }

        // 600 minus the 500 spent leaves 100.
        assertEquals(100, GemsRepository.getInstance().getGems())
        assertTrue(adapter.data.all { it.unlocked })
        assertEquals(View.GONE, binding.layoutUnlock.llUnlock.visibility)
        assertEquals(View.GONE, row(binding.rvIcons, 0).findViewById<View>(R.id.btnUnlock).visibility)
        // The unlock is kept: the pack opens unlocked next time.
        val again = openPack(bean).get()
        val againAdapter = packBinding(again).rvIcons.adapter as ChangeIconAdapter
        waitUntil { againAdapter.data.isNotEmpty() }
        assertTrue(againAdapter.data.all { it.unlocked })
        assertEquals(View.GONE, packBinding(again).layoutUnlock.llUnlock.visibility)
    }

    @Test
    fun tooFewGemsOpenTheGemsCenterAndKeepThePackLocked() {
        // 100 gems, below the 500 the unlock took above: the tap opens GemsCenterActivity and
        // spends nothing.
        PrefsUtils.putInt(GemsDataSource.KEY_GEMS, 100)
        val activity = openPack(pack("Mono")).get()
        val binding = packBinding(activity)
        val adapter = binding.rvIcons.adapter as ChangeIconAdapter
        waitUntil { adapter.data.isNotEmpty() }

        binding.layoutUnlock.gemsUnlock.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(GemsCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(100, GemsRepository.getInstance().getGems())
        // No row is unlocked and the unlock bar stays visible.
        assertFalse(adapter.data.any { it.unlocked })
        assertEquals(View.VISIBLE, binding.layoutUnlock.llUnlock.visibility)
    }

    @Test
    fun rewardedAdUnlocksOneIconAndInstallsIt() {
        // Camera is installed so the first Gold Edge icon matches it.
        installLauncherApp(app, "com.example.camera", "Camera")
        val bean = pack("Gold Edge")
        val activity = openPack(bean).get()
        val binding = packBinding(activity)
        val adapter = binding.rvIcons.adapter as ChangeIconAdapter
        waitUntil { adapter.data.isNotEmpty() }
        // Row 0 is the matched camera icon, as matched icons come first.
        val camera = adapter.data[0]
        assertEquals("com.example.camera", camera.appInfo!!.activityInfo.packageName)
        assertFalse(camera.unlocked)

        // The row's unlock button runs a rewarded ad for that one icon; the 100 ms step moves the
        // clock further per check so the ad can finish.
        row(binding.rvIcons, 0).findViewById<View>(R.id.btnUnlock).performClick()
        waitUntil(Duration.ofMillis(100)) { camera.unlocked && pinned().isNotEmpty() }

        assertTrue(camera.unlocked)
        assertFalse(adapter.data.drop(1).any { it.unlocked })
        // The unlock is saved under icon_unlock followed by the icon's img value, so it persists.
        assertTrue(PrefsUtils.getBoolean("icon_unlock" + camera.img, false))
        // After the ad, only that icon is pinned, straight away.
        assertEquals(listOf("Camera"), pinned().map { it.shortLabel.toString() })
        // Other icons stay locked, so the pack's unlock bar stays.
        assertEquals(View.VISIBLE, binding.layoutUnlock.llUnlock.visibility)
    }

    @Test
    fun rewardedUnlockRedrawsItsOwnRowAfterTheListWasScrolled() {
        val bean = pack("Gold Edge")
        val activity = openPack(bean).get()
        val rv = packBinding(activity).rvIcons
        val adapter = rv.adapter as ChangeIconAdapter
        // More than four rows, so scrolling to position 4 takes row 0 off a 150-pixel-high list.
        waitUntil { adapter.data.size > 4 }
        // At 150 pixels high only the first few rows are bound.
        val tapped = laidOut(rv, 150).findViewHolderForAdapterPosition(0)!!
        tapped.itemView.findViewById<View>(R.id.btnUnlock).performClick()
        // While the ad loads, the list scrolls away and back (no view cache, as in a long list): the
        // tapped row's holder is rebound to another row, and the first row comes back in another holder.
        rv.setItemViewCacheSize(0)
        // Scrolls to 4, 3, then back to 0 and lays out each time; with no view cache, row 0's
        // holder is recycled and rebound.
        for (position in listOf(4, 3, 0)) {
            rv.scrollToPosition(position)
            laidOut(rv, 150)
        }
        val first = laidOut(rv, 150).findViewHolderForAdapterPosition(0)!!
        // A different holder now shows row 0, yet its loading view is visible, so the loading
        // state follows the row's data, not the holder that was tapped.
        assertTrue(first !== tapped)
        assertEquals(View.VISIBLE, first.itemView.findViewById<View>(R.id.lvLoading).visibility)

        // Once the ad finishes, row 0's data is unlocked.
        waitUntil(Duration.ofMillis(100)) { adapter.data[0].unlocked }
        assertTrue(adapter.data[0].unlocked)
        // Laid out again, the row shows neither the loading view nor the unlock button.
        val row = laidOut(rv, 150).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.GONE, row.findViewById<View>(R.id.lvLoading).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnUnlock).visibility)
    }

    private fun writeImage(): Uri {
        // A 400 x 300 red PNG in the cache dir; its sides differ, so a square result below shows
        // the crop changed its shape.
        val file = File(app.cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun diyIconPickedCroppedRenamedAndInstalled() {
        installLauncherApp(app, "com.example.mail", "Mail")
        // Granted before the screen opens, so any check of it during the photo pick passes.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(CustomIconsActivity::class.java).setup()
        val activity = controller.get()
        val adapter = activity.binding.rvIcons.adapter as CustomIconAdapter
        // The empty view shows until an icon is added.
        assertEquals(View.VISIBLE, activity.binding.llEmpty.visibility)

        // The add button opens the app picker; picking Mail adds a row for it.
        activity.binding.ivAdd.performClick()
        pickApp("Mail")
        waitUntil { adapter.data.isNotEmpty() }
        assertEquals(View.GONE, activity.binding.llEmpty.visibility)
        val icon: IconData = adapter.data[0]
        assertEquals("com.example.mail", icon.appInfo!!.activityInfo.packageName)

        // Gallery pick, then uCrop's screen, each handing its result back.
        row(activity.binding.rvIcons, 0).findViewById<View>(R.id.flAddPhoto).performClick()
        // The photo tap starts an OPEN_DOCUMENT request for a result, which the test answers with
        // the PNG's file URI.
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.action)
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(writeImage()))
        // That result makes the screen start uCrop with a crop request.
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        // UCropActivity is built from that intent, finishes by itself, and its result code and
        // intent are handed back to the screen.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        waitUntil { cropper.isFinishing }
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The screen then stores the cropped file's path in icon.img.
        waitUntil { icon.img != null }
        val cropped = BitmapFactoryDecode(icon.img!!)
        // Width equals height: the 400 x 300 image came back square.
        assertEquals(cropped.width, cropped.height)

        // Rename: a blank name is refused, then the new name is kept.
        row(activity.binding.rvIcons, 0).findViewById<View>(R.id.ivEditName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.etName)
        assertEquals("Mail", name.text.toString())
        // Whitespace-only counts as blank: a toast shows and the dialog stays open.
        name.setText("  ")
        dialog.findViewById<View>(R.id.ok).performClick()
        assertEquals(app.getString(R.string.custom_please_enter_name), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        name.setText("Post")
        dialog.findViewById<View>(R.id.ok).performClick()
        assertFalse(dialog.isShowing)
        // The row's label now shows the new name.
        assertEquals("Post", row(activity.binding.rvIcons, 0).findViewById<TextView>(R.id.tvConvertName).text.toString())

        // A DIY icon is unlocked by a rewarded ad, then installed under its new name.
        while (shadowOf(activity).nextStartedActivity != null) Unit // the gallery and crop above
        // The gallery and crop starts were drained just above, so the next start read is the
        // success screen.
        row(activity.binding.rvIcons, 0).findViewById<View>(R.id.btnUnlock).performClick()
        // The DIY row's unlock button runs the rewarded ad and then pins the shortcut.
        waitUntil(Duration.ofMillis(100)) { pinned().isNotEmpty() }
        // The launcher's pin dialog pauses and resumes the screen; the result is checked then.
        controller.pause().resume()
        // The success screen starts after the pause/resume.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        assertTrue(icon.unlocked)
        // single() fails unless exactly one shortcut was pinned.
        val shortcut = pinned().single()
        assertEquals("Post", shortcut.shortLabel.toString())
        assertEquals("com.example.mail", shortcut.intent!!.getStringExtra("packageName"))
        val success = shadowOf(activity).nextStartedActivity
        assertEquals(AddSuccessActivity::class.java.name, success.component!!.className)
    }

    /**
     * Decodes the stored path; !! fails the test if the file cannot be decoded.
     */
    private fun BitmapFactoryDecode(path: String): Bitmap = android.graphics.BitmapFactory.decodeFile(path)!!
}
