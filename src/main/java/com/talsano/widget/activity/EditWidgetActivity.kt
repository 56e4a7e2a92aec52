/*
 * Edits, in place, a single WidgetInfo taken from the launching intent. The pickers, lists and
 * text box write straight into that object and then call refreshPreview, which redraws the
 * one-item preview list holding the same object. The photo strip holds the photo paths;
 * updatePhotos copies them, with the interval and order, back into the widget before each preview
 * refresh and before saving. Gallery templates come from WidgetsListViewModel, both for the inline
 * row and, page by page, for the bottom-sheet grid. The companion functions take the activity as
 * their first argument so they can reach its private state from callbacks.
 */
package com.talsano.widget.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.gzuliyujiang.wheelpicker.OptionPicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.talsano.shortcut.app.vip.VipActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.KeyboardAdjuster
import com.talsano.shortcut.databinding.ActivityEditWidgetBinding
import com.talsano.widget.adapter.GalleryAdapter
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.model.Photo
import com.talsano.widget.model.PhotoFrame
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.WidgetReceiver
import com.talsano.widget.viewmodel.EditWidgetViewModel
import com.talsano.widget.viewmodel.WidgetsListViewModel
import com.magicwidget.themepack.iconchanger.allfree.R
import ad.text.StringHolder
import analytics.EventTracker
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import repository.GemsRepository
import java.io.File
import java.util.Calendar
import java.util.UUID

/**
 * Photo-widget editor: the user picks photos (document picker, request 1002, after the storage
 * permission, request 1001), their order and change interval, a frame, a text with its place,
 * font and colour, or a template from the photo gallery; the preview shows the result. Save hands
 * the preview's widget to EditWidgetViewModel.saveWidget (pin, guide, or update of a placed
 * widget); back discards the photos added in this session.
 */
@AndroidEntryPoint
class EditWidgetActivity : Hilt_EditWidgetActivity<ActivityEditWidgetBinding>() {

    lateinit var widgetDetailDialog: WidgetDetailDialog

    /**
     * Scoped to the activity; it tracks the photos cached or removed in this session and performs
     * the save.
     */
    private val viewModel: EditWidgetViewModel by viewModels()
    /**
     * Supplies the photo-category templates through its widgetsList flow; the same instance serves
     * the first page and the later pages.
     */
    private val widgetsListViewModel: WidgetsListViewModel by viewModels()

    /**
     * Each adapter is built on first use from its factory function; the "more" dialog calls
     * galleryAdapterFactory() again for a separate instance.
     */
    private val fontAdapter by lazy(fontAdapterFactory)
    private val fontColorAdapter by lazy(fontColorAdapterFactory)
    internal val galleryAdapter by lazy(galleryAdapterFactory)
    private val photoAdapter by lazy(photoAdapterFactory)
    private val photoFrameAdapter by lazy(photoFrameAdapterFactory)
    private val textLocationAdapter by lazy(textLocationAdapterFactory)

    /** Templates of the first gallery page; the inline row shows at most five of them. */
    internal val galleryList: MutableList<WidgetInfo> = ArrayList()

    /** Adapter of the "more" dialog while it is shown. */
    internal var galleryDialogAdapter: GalleryAdapter? = null
    /**
     * Non-null only while the bottom sheet is showing; onGalleryDialogDismiss sets it back to
     * null, which lets a later tap open a new sheet.
     */
    private var galleryDialog: BottomSheetDialog? = null
    /**
     * Kept so that a second denial while the dialog is open does not stack another dialog, and so
     * onDestroy can close it.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * Set once in initView from the intent extra; the preview adapter holds this same object, so
     * changes to its fields show after the next refresh.
     */
    private lateinit var widgetInfo: WidgetInfo
    /**
     * Decoded from an ordinal extra, defaulting to MEDIUM.
     */
    private lateinit var widgetSize: WidgetSize
    private var widgetAdapter: WidgetAdapter? = null
    private var keyboardAdjuster: KeyboardAdjuster? = null

    /** Photo interval: count of timeField units (a Calendar field, as the widget's timeUnit). */
    private var timeCount = 1
    /**
     * Together with timeCount = 1, this default matches the "1 hour" entry of INTERVALS.
     */
    private var timeField = Calendar.HOUR_OF_DAY
    private var randomOrder = false
    /**
     * Set only by gemsUnlock and held only in this activity. isLocked reads it together with the
     * widget's VIP flag and the subscription state.
     */
    private var unlocked = false

    override fun getViewBinding() = ActivityEditWidgetBinding.inflate(layoutInflater)

    /**
     * Used as the analytics source and passed on to the adapter and the save; "edit_widget" is
     * used when the launcher gave no source.
     */
    override fun getSource(): String = intent?.getStringExtra(EXTRA_SOURCE) ?: "edit_widget"

    override fun initView(savedInstanceState: Bundle?) {
        // Without a widget the activity closes at once. Returning here keeps the later setup,
        // which reads widgetInfo, from running.
        val info = intent.getParcelableExtra<WidgetInfo>(EXTRA_WIDGET)
        if (info == null) {
            finish()
            return
        }
        widgetInfo = info
        val sizes = WidgetSize.values()
        // An extra that is missing (-1) or out of range falls back to MEDIUM. For example, 7 is
        // past the last WidgetSize, so getOrNull returns null and MEDIUM is used.
        widgetSize = sizes.getOrNull(intent.getIntExtra(EXTRA_SIZE, -1)) ?: WidgetSize.MEDIUM
        EventTracker.logEvent("edit", "show", getSource())

        // Photos the widget already has are kept on discard.
        val paths = info.photos?.first ?: arrayListOf()
        paths.forEach { viewModel.addCachePhoto(it) }
        // The interval is taken from the widget only when its photo pair holds a positive count.
        // For example, a pair with count 15 and timeUnit MINUTE gives timeCount 15 and timeField
        // MINUTE. Otherwise the 1-hour default stays.
        if ((info.photos?.second ?: 0) > 0) {
            timeCount = info.photos!!.second
            timeField = info.timeUnit
        }
        randomOrder = info.photoRandom

        // The preview is a one-item list holding widgetInfo itself, not a copy, so refreshPreview
        // only has to rebind it.
        widgetAdapter = WidgetAdapter(widgetSize, getSource())
        binding.rvWidget.layoutManager = LinearLayoutManager(this)
        binding.rvWidget.adapter = widgetAdapter
        widgetAdapter?.setList(mutableListOf(widgetInfo))

        // This order matters: initOptions reads timeCount, timeField and randomOrder set above,
        // and refreshUnlock needs widgetInfo.
        initPhotos(paths)
        initOptions()
        initFrames()
        initText()
        initGallery()
        refreshUnlock()
    }

    override fun initObserves() {
        super.initObserves()
        // Collecting and loading run in separate coroutines, so the load does not wait for the
        // collector to finish.
        lifecycleScope.launch {
            widgetsListViewModel.widgetsList.collect(GalleryLoadCollector(this@EditWidgetActivity))
        }
        lifecycleScope.launch {
            widgetsListViewModel.loadData("photo")
        }
        // The pin callback of a new widget: the success page opens, as after an update.
        WidgetReceiver.widgetAddedFlow.onEach {
            // The value sent by the receiver's flow is passed to the success page with the edited
            // widget, and the editor then closes.
            AddSuccessActivity.startWidget(this, widgetInfo, it, "edit_widget", true)
            finish()
        }.launchIn(lifecycleScope)
    }

    /**
     * The list mixes types: one Photo per path, then a single StringHolder as the add cell at the
     * end. Two paths give [Photo, Photo, StringHolder].
     */
    private fun initPhotos(paths: List<String>) {
        binding.rvPhotos.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvPhotos.adapter = photoAdapter
        val items = mutableListOf<Any>()
        paths.forEach { items.add(Photo(it)) }
        items.add(StringHolder())
        photoAdapter.setList(items)
        photoAdapter.setOnItemClickListener(EditWidgetItemActionListener(this, 1))
    }

    private fun initOptions() {
        binding.tvOrder.text = getString(if (randomOrder) R.string.edit_order_random else R.string.edit_order_sequence)
        // A pair that is not in INTERVALS still shows the "1 hour" label, while timeCount and
        // timeField keep their own values. For example, (2, HOUR_OF_DAY) has no entry, so the
        // label reads 1 hour.
        val index = INTERVALS.indexOfFirst { it[0] == timeCount && it[1] == timeField }
        binding.tvTime.text = if (index >= 0) getString(INTERVAL_NAMES[index]) else getString(R.string.edit_interval_1_hour)
        binding.ivBack.setOnClickListener(EditWidgetToolbarClickListener(this, 0))
        binding.tvOrder.setOnClickListener(EditWidgetToolbarClickListener(this, 1))
        binding.tvGalleryMore.setOnClickListener(EditWidgetToolbarClickListener(this, 2))
        binding.tvTime.setOnClickListener(EditWidgetOptionClickListener(this, 2))
        binding.tvSave.setOnClickListener { onViewClick(this, it) }
        binding.tvSubscribe.setOnClickListener(EditWidgetButtonClickListener(this, 1))
        binding.tvCoinsUnlock.setOnClickListener(EditWidgetOptionClickListener(this, 3))
        // The gem cost comes from remote config and is formatted into the unlock button's text.
        binding.tvCoinsUnlock.text = getString(R.string.edit_unlock_gems, gemsCost())
    }

    private fun initFrames() {
        binding.rvFrame.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvFrame.adapter = photoFrameAdapter
        // The first cell has no images and stands for "no frame"; onFrameSelected turns it into a
        // null photoFrame.
        val frames = mutableListOf(PhotoFrame(1f, null, null, null))
        // Remote frames, read from JSON with "[]" as the default, are added after the no-frame
        // cell only when parsing returns a list; only those are preloaded in the background.
        val parsed = parsePhotoFrames(RemoteConfigRepository.getString("photo_frames", "[]"))
        if (parsed != null) {
            frames.addAll(parsed)
            lifecycleScope.launch {
                viewModel.preloadFrames(parsed)
            }
        }
        photoFrameAdapter.setList(frames)
        val current = widgetInfo.photoFrame
        // A frame is matched on both imgS and imgM. A frame that is not in the list gives -1,
        // which is raised to 0, so the no-frame cell is marked even though widgetInfo keeps its
        // frame.
        photoFrameAdapter.selectedPosition =
            if (current == null) 0 else frames.indexOfFirst { it.imgS == current.imgS && it.imgM == current.imgM }.coerceAtLeast(0)
        photoFrameAdapter.setOnItemClickListener(EditWidgetItemClickListener(this, 2))
    }

    private fun initText() {
        binding.tvText.setOnClickListener(EditWidgetButtonClickListener(this, 0))
        binding.tvTextLocation.setOnClickListener(EditWidgetOptionClickListener(this, 0))
        binding.tvTextCancel.setOnClickListener(EditWidgetOptionClickListener(this, 1))
        binding.tvTextConfirm.setOnClickListener { onTextConfirmClick(this, binding.etText, it) }
        binding.etText.addTextChangedListener(TextCounterWatcher(binding.etText, binding.tvCount))
        if (!widgetInfo.text.isNullOrEmpty()) binding.tvText.text = widgetInfo.text
        keyboardAdjuster = KeyboardAdjuster(this).also {
            it.listener = KeyboardShiftListener(binding.rlTextDialog)
        }

        binding.rvTextLocation.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvTextLocation.adapter = textLocationAdapter
        textLocationAdapter.setList(LOCATIONS.toMutableList())
        // indexOf gives -1 when the widget's gravity is not one of LOCATIONS.
        textLocationAdapter.selectedPosition = LOCATIONS.indexOf(widgetInfo.textGravity)
        textLocationAdapter.setOnItemClickListener(EditWidgetItemClickListener(this, 0))

        binding.rvFont.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvFont.adapter = fontAdapter
        fontAdapter.setList(FONTS.toMutableList())
        fontAdapter.selectedPosition = FONTS.indexOf(widgetInfo.font)
        // The font name is written into the widget, moved to the selected cell, and the preview is
        // redrawn.
        fontAdapter.setOnItemClickListener { adapter, _, position ->
            widgetInfo.font = adapter.getItem(position) as String
            fontAdapter.select(position)
            refreshPreview()
        }

        binding.rvFontColor.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvFontColor.adapter = fontColorAdapter
        fontColorAdapter.setList(COLORS.toMutableList())
        // Colours are compared without regard to case, so a stored "#ffffff" marks the "#FFFFFF"
        // cell.
        fontColorAdapter.selectedPosition = COLORS.indexOfFirst { it.equals(widgetInfo.textColor, true) }
        fontColorAdapter.setOnItemClickListener(EditWidgetCallbacks(this))
    }

    private fun initGallery() {
        binding.rvGallery.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.rvGallery.adapter = galleryAdapter
        galleryAdapter.setOnItemClickListener(EditWidgetItemActionListener(this, 0))
    }

    /**
     * The remote value is a Long narrowed to Int; 200 is used when remote config has no value.
     */
    private fun gemsCost(): Int = RemoteConfigRepository.getLong("widgets_cost", 200L).toInt()

    /**
     * Only VIP widgets can be locked. A subscription or a gem unlock made in this session lifts
     * the lock.
     */
    private fun isLocked(): Boolean = widgetInfo.isVip() && !isSubscribed() && !unlocked

    private fun refreshUnlock() {
        binding.llUnlock.visibility = if (isLocked()) View.VISIBLE else View.GONE
    }

    override fun subscribeStateChange(subscribe: Boolean) {
        // This can be called before initView has set widgetInfo, or after initView finished early
        // because the extra was missing, hence the isInitialized check.
        if (::widgetInfo.isInitialized) refreshUnlock()
    }

    /** Gems were spent for this widget (GemsBaseActivity calls this when the balance covered it). */
    override fun gemsUnlock() {
        unlocked = true
        EventTracker.logEvent("widget_coin", "unlock", getSource())
        refreshUnlock()
    }

    private fun refreshPreview() {
        // Clears the stored preview image and rebinds the one-item list, so the preview is drawn
        // again from the current fields.
        widgetInfo.photoPreview = null
        widgetAdapter?.notifyDataSetChanged()
    }

    /** The photo paths in the adapter's order, written into the widget with the interval. */
    private fun updatePhotos() {
        val paths = ArrayList<String>()
        photoAdapter.data.forEach { if (it is Photo) paths.add(it.img) }
        // With no photos left, the pair is set to null and the count is not kept, but timeUnit and
        // the order flag are still written.
        widgetInfo.photos = if (paths.isEmpty()) null else Pair(paths, timeCount)
        widgetInfo.timeUnit = timeField
        widgetInfo.photoRandom = randomOrder
        refreshPreview()
    }

    private fun save() {
        // A locked widget is never saved; the unlock panel is shown again in case it was hidden.
        if (isLocked()) {
            binding.llUnlock.visibility = View.VISIBLE
            Toast.makeText(this, R.string.edit_unlock_first, Toast.LENGTH_SHORT).show()
            return
        }
        // This sync runs first, so the widget carries the strip's current order and interval when
        // it is handed to the view model.
        updatePhotos()
        viewModel.saveWidget(this, widgetAdapter, widgetSize, getSource(), timeCount, randomOrder, timeField)
    }

    private fun discardAndFinish() {
        viewModel.discardAndFinish(photoAdapter)
        finish()
    }

    private fun hideTextDialog() {
        hideKb(binding.etText)
        binding.rlTextDialog.visibility = View.GONE
    }

    /**
     * Copies the template's images, VIP flag, frame and text styling into the widget. Photos,
     * interval and order stay as they are. Because vip is copied, refreshUnlock may now show the
     * lock.
     */
    private fun applyTemplate(template: WidgetInfo) {
        EventTracker.logEvent("edit", "gallery", getSource())
        widgetInfo.img = template.img
        widgetInfo.imgS = template.imgS
        widgetInfo.imgM = template.imgM
        widgetInfo.imgL = template.imgL
        widgetInfo.vip = template.vip
        widgetInfo.photoFrame = template.photoFrame
        widgetInfo.text = template.text
        widgetInfo.font = template.font
        widgetInfo.textColor = template.textColor
        widgetInfo.textGravity = template.textGravity
        widgetInfo.textSize = template.textSize
        binding.tvText.text = if (template.text.isNullOrEmpty()) getString(R.string.edit_add_text) else template.text
        val frame = template.photoFrame
        // Unlike initFrames, this matches only on imgS. A frame that is not found marks the
        // no-frame cell.
        photoFrameAdapter.select(
            if (frame == null) 0 else photoFrameAdapter.data.indexOfFirst { it.imgS == frame.imgS }.coerceAtLeast(0)
        )
        // A font missing from FONTS gives -1; FontAdapter.select(-1) clears the old mark and marks
        // no cell.
        fontAdapter.select(FONTS.indexOf(template.font))
        fontColorAdapter.select(COLORS.indexOfFirst { it.equals(template.textColor, true) })
        textLocationAdapter.select(LOCATIONS.indexOf(template.textGravity))
        refreshUnlock()
        refreshPreview()
    }

    /** Copies a picked document into the app's files; its path backs the widget's photo. */
    private fun copyPhoto(uri: Uri): String? {
        return try {
            val dir = File(filesDir, "photo_widget")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, UUID.randomUUID().toString() + ".jpg")
            // openInputStream can return null; the elvis then returns null from copyPhoto itself,
            // not just from the use block.
            contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result of the gallery request is handled; a cancelled pick or another
        // request code is ignored.
        if (requestCode != viewModel.REQUEST_CODE_GALLERY || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        lifecycleScope.launch {
            // The copy runs off the main thread, and the code then resumes on the main thread to
            // change the adapter.
            val path = withContext(Dispatchers.IO) { copyPhoto(uri) }
            if (path == null) {
                Toast.makeText(this@EditWidgetActivity, R.string.edit_photo_failed, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // New photos go before the add cell, which stays last.
            val addIndex = photoAdapter.data.indexOfFirst { it is StringHolder }
            // For [P1, P2, Add], addIndex is 2 and the result is [P1, P2, New, Add]. The fallback
            // appends at the end if no add cell is found.
            if (addIndex >= 0) photoAdapter.addData(addIndex, Photo(path)) else photoAdapter.addData(Photo(path))
            updatePhotos()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != viewModel.REQUEST_PERMISSION_STORAGE) return
        // An empty result array, as when the request was interrupted, counts as a denial.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // From Android 13 the storage permission is never granted; the document picker needs none.
        if (granted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            viewModel.pickGalleryWithPermission(this)
            return
        }
        // A second denial while the explanation dialog is open does not stack another dialog.
        if (permissionDialog?.isShowing == true) return
        permissionDialog = AlertDialog.Builder(this)
            .setMessage(R.string.edit_storage_permission)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    viewModel.pickGallery(this)
                } else {
                    SystemUtils.openAppSettings(this)
                }
            }
            .create().also {
                // Clearing the field on dismiss lets the next denial show a fresh dialog.
                it.setOnDismissListener { dialog -> onPermissionDialogDismiss(this, dialog) }
                it.show()
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes the open text editor; only a back press with the editor closed
        // discards the session and leaves.
        if (binding.rlTextDialog.visibility == View.VISIBLE) {
            hideTextDialog()
            return
        }
        discardAndFinish()
    }

    override fun onDestroy() {
        // Removes the keyboard listener and closes any open dialog before the activity goes away.
        keyboardAdjuster?.removeLayoutListener()
        galleryDialog?.dismiss()
        permissionDialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_WIDGET = "widget"
        const val EXTRA_SIZE = "size"
        const val EXTRA_SOURCE = "source"

        /**
         * Each name is also looked up as a res/font resource name by FontAdapter; a name without a
         * matching resource is shown with the default typeface.
         */
        private val FONTS = listOf("comfortaa", "righteous", "damion", "hf_track", "hf_intimate", "dm", "bebas", "quicksand", "notable")
        /**
         * Hex strings are stored in the widget as written here, and lookups compare them without
         * regard to case.
         */
        private val COLORS = listOf("#FFFFFF", "#000000", "#FF5A5A", "#FFB13D", "#FFE14D", "#5AD17A", "#4DA6FF", "#8C6BFF", "#FF7AC6")
        /**
         * Seven positions: the top row from start to end, the centre, then the bottom row from
         * start to end.
         */
        private val LOCATIONS = listOf(
            Gravity.START or Gravity.TOP, Gravity.CENTER_HORIZONTAL or Gravity.TOP, Gravity.END or Gravity.TOP,
            Gravity.CENTER,
            Gravity.START or Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, Gravity.END or Gravity.BOTTOM
        )
        /** (count, Calendar field) of each interval choice, in the order of INTERVAL_NAMES. */
        private val INTERVALS = listOf(
            intArrayOf(5, Calendar.MINUTE), intArrayOf(15, Calendar.MINUTE), intArrayOf(30, Calendar.MINUTE),
            intArrayOf(1, Calendar.HOUR_OF_DAY), intArrayOf(6, Calendar.HOUR_OF_DAY), intArrayOf(12, Calendar.HOUR_OF_DAY),
            intArrayOf(1, Calendar.DAY_OF_YEAR)
        )
        /**
         * Must stay parallel to INTERVALS: the same index picks both the label and the (count,
         * field) pair.
         */
        private val INTERVAL_NAMES = listOf(
            R.string.edit_interval_5_minutes, R.string.edit_interval_15_minutes, R.string.edit_interval_30_minutes,
            R.string.edit_interval_1_hour, R.string.edit_interval_6_hours, R.string.edit_interval_12_hours,
            R.string.edit_interval_1_day
        )

        @JvmStatic
        fun start(activity: Activity, info: WidgetInfo, size: Int, source: String) {
            val intent = Intent(activity, EditWidgetActivity::class.java)
            intent.putExtra(EXTRA_WIDGET, info)
            intent.putExtra(EXTRA_SIZE, size)
            intent.putExtra(EXTRA_SOURCE, source)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun onTextClick(a: EditWidgetActivity, view: View) {
            // Fills the box with the current text and puts the cursor at its end before showing
            // the editor and the keyboard.
            a.binding.etText.setText(a.widgetInfo.text ?: "")
            a.binding.etText.setSelection(a.binding.etText.length())
            a.binding.rlTextDialog.visibility = View.VISIBLE
            a.binding.etText.isCursorVisible = true
            a.binding.etText.requestFocus()
            a.showKb(a.binding.etText)
        }

        @JvmStatic
        fun onSubscribeClick(a: EditWidgetActivity, view: View) {
            EventTracker.logEvent("subs_entry", "click", "edit_widget")
            VipActivity.start(a, "edit_widget")
        }

        @JvmStatic
        fun onBackClick(a: EditWidgetActivity, view: View) {
            a.discardAndFinish()
        }

        @JvmStatic
        fun onOrderClick(a: EditWidgetActivity, view: View) {
            val picker = OptionPicker(a)
            picker.setTitle(a.getString(R.string.edit_order_title))
            picker.setData(a.getString(R.string.edit_order_sequence), a.getString(R.string.edit_order_random))
            // Position 0 is sequential order and position 1 is random, matching the order of the
            // setData arguments.
            picker.setDefaultPosition(if (a.randomOrder) 1 else 0)
            picker.setOnOptionPickedListener(EditWidgetCallbacks(a))
            picker.show()
        }

        @JvmStatic
        fun onOrderPicked(a: EditWidgetActivity, position: Int, item: Any) {
            // The picked label is shown as it is, and the flag is written into the widget through
            // updatePhotos.
            a.randomOrder = position == 1
            a.binding.tvOrder.text = item.toString()
            a.updatePhotos()
        }

        @JvmStatic
        fun onTimeClick(a: EditWidgetActivity, view: View) {
            val picker = OptionPicker(a)
            picker.setTitle(a.getString(R.string.edit_interval_title))
            picker.setData(INTERVAL_NAMES.map { a.getString(it) })
            // An interval with no matching entry preselects position 0, which is 5 minutes.
            picker.setDefaultPosition(INTERVALS.indexOfFirst { it[0] == a.timeCount && it[1] == a.timeField }.coerceAtLeast(0))
            picker.setOnOptionPickedListener(EditWidgetItemActionListener(a, 0))
            picker.show()
        }

        @JvmStatic
        fun onTimeIntervalPicked(a: EditWidgetActivity, position: Int, item: Any) {
            // A position outside INTERVALS leaves the interval unchanged.
            val interval = INTERVALS.getOrNull(position) ?: return
            a.timeCount = interval[0]
            a.timeField = interval[1]
            a.binding.tvTime.text = item.toString()
            a.updatePhotos()
        }

        @JvmStatic
        fun onGalleryMoreClick(a: EditWidgetActivity, view: View) {
            // While a sheet is already showing, further taps do nothing.
            if (a.galleryDialog?.isShowing == true) return
            EventTracker.logEvent("edit", "gallery_more", a.getSource())
            // The sheet gets its own adapter, starting from a copy of the first page, with
            // load-more turned on for later pages.
            val adapter = galleryAdapterFactory()
            adapter.setList(ArrayList(a.galleryList))
            adapter.setOnItemClickListener(EditWidgetItemClickListener(a, 1))
            adapter.loadMoreModule.setOnLoadMoreListener(EditWidgetCallbacks(a))
            adapter.loadMoreModule.isEnableLoadMore = true
            val recyclerView = RecyclerView(a)
            // The sheet shows the templates in a three-column grid.
            recyclerView.layoutManager = GridLayoutManager(a, 3)
            recyclerView.adapter = adapter
            val padding = SystemUtils.dpToPx(12)
            recyclerView.setPadding(padding, padding, padding, padding)
            val dialog = BottomSheetDialog(a)
            dialog.setContentView(recyclerView)
            dialog.setOnDismissListener { onGalleryDialogDismiss(a, it) }
            a.galleryDialogAdapter = adapter
            a.galleryDialog = dialog
            dialog.show()
        }

        @JvmStatic
        fun onLoadMoreGallery(a: EditWidgetActivity) {
            a.lifecycleScope.launch {
                // Asks for the next page of photo templates; the results come back through the
                // widgetsList collector set up in initObserves.
                a.widgetsListViewModel.loadData("photo", isLoadMore = true)
            }
        }

        @JvmStatic
        fun onGalleryDialogDismiss(a: EditWidgetActivity, dialog: DialogInterface?) {
            // Clearing both fields lets the next "more" tap build a new sheet.
            a.galleryDialogAdapter = null
            a.galleryDialog = null
        }

        @JvmStatic
        fun onPermissionDialogDismiss(a: EditWidgetActivity, dialog: DialogInterface) {
            a.permissionDialog = null
        }

        @JvmStatic
        fun onTextLocationClick(a: EditWidgetActivity, view: View) {
            val rv = a.binding.rvTextLocation
            // Shows or hides the row of text positions.
            rv.visibility = if (rv.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        @JvmStatic
        fun onTextDialogCancelClick(a: EditWidgetActivity, view: View) {
            a.hideTextDialog()
        }

        @JvmStatic
        fun onTextConfirmClick(a: EditWidgetActivity, editText: EditText, view: View) {
            // Trimmed text is stored; blank input clears the widget's text and brings back the
            // "add text" label.
            val text = editText.text.toString().trim()
            a.widgetInfo.text = text.ifEmpty { null }
            a.binding.tvText.text = text.ifEmpty { a.getString(R.string.edit_add_text) }
            a.hideTextDialog()
            a.refreshPreview()
        }

        @JvmStatic
        fun onCoinsUnlockClick(a: EditWidgetActivity, view: View) {
            // The repository answers through notEnough: gemsUnlock() when the balance covered it,
            // the gems center otherwise.
            GemsRepository.getInstance().spendGems(a.gemsCost())
        }

        @JvmStatic
        fun onTextLocationSelected(a: EditWidgetActivity, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Items are the Gravity ints from LOCATIONS.
            val gravity = adapter.getItem(position) as Int
            a.widgetInfo.textGravity = gravity
            a.textLocationAdapter.select(position)
            a.refreshPreview()
        }

        @JvmStatic
        fun onDialogGalleryItemClick(a: EditWidgetActivity, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            a.applyTemplate(adapter.getItem(position) as WidgetInfo)
            // After a template is applied, the sheet closes, and its dismiss listener clears the
            // fields.
            a.galleryDialog?.dismiss()
        }

        @JvmStatic
        fun onFrameSelected(a: EditWidgetActivity, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            val frame = adapter.getItem(position) as PhotoFrame
            // The first cell (no images) removes the frame.
            a.widgetInfo.photoFrame = if (frame.imgS == null && frame.imgM == null && frame.imgL == null) null else frame
            // The marked cell follows the tap even when it is the no-frame cell.
            a.photoFrameAdapter.select(position)
            a.refreshPreview()
        }

        @JvmStatic
        fun onBottomGalleryItemClick(a: EditWidgetActivity, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            a.applyTemplate(adapter.getItem(position) as WidgetInfo)
        }

        @JvmStatic
        fun onPhotoItemClick(a: EditWidgetActivity, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            when (val item = adapter.getItem(position)) {
                // The add cell opens the picker; a photo is taken out (its file goes once saved
                // or discarded).
                is StringHolder -> a.viewModel.pickGallery(a)
                is Photo -> {
                    // The path is recorded with the view model before the cell leaves the strip.
                    // updatePhotos then writes the shorter list into the widget.
                    a.viewModel.addRemovePhoto(item.img)
                    a.photoAdapter.removeAt(position)
                    a.updatePhotos()
                }
            }
        }

        @JvmStatic
        fun onFontColorSelected(a: EditWidgetActivity, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Items are the hex strings from COLORS.
            a.widgetInfo.textColor = adapter.getItem(position) as String
            a.fontColorAdapter.select(position)
            a.refreshPreview()
        }

        @JvmStatic
        fun onViewClick(a: EditWidgetActivity, view: View) {
            // Locked widgets stop inside save; no check is made here.
            a.save()
        }
    }
}
