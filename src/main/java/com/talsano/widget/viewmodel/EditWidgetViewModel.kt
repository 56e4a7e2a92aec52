/*
 * The view model backs the widget editor. It warms the image cache for frame artwork, opens the
 * system image picker after a storage permission check, and saves the edited widget. After saving
 * it either refreshes a widget that is already placed or asks the launcher to pin a new one. Photo
 * files are tracked in two lists: cachePhoto, filled by addCachePhoto, and removePhoto, filled by
 * addRemovePhoto. discardAndFinish reads both lists together with isSave to decide which files to
 * delete.
 */
package com.talsano.widget.viewmodel

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.guide.GuideWidgetActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.GlideUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.activity.EditWidgetActivity
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.adapter.photo.PhotoAdapter
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.Photo
import com.talsano.widget.model.PhotoFrame
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.WidgetReceiver
import com.talsano.widget.widgethelper.PhotoWidgetHelper
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.internal.Utils
import startup.InitState
import analytics.FacebookLoggerHolder
import analytics.EventTracker
import dialogs.DialogHelper
import attribution.SingularTracker
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class EditWidgetViewModel : ViewModel() {

    /**
     * Starts false and is set to true only at the top of saveWidget; discardAndFinish uses it to
     * choose which photo files to delete.
     */
    private var isSave = false
    val removePhoto: MutableList<String> = ArrayList()
    val cachePhoto: MutableList<String> = ArrayList()
    /**
     * The calling activity's result and permission handlers must check for these same codes.
     */
    val REQUEST_CODE_GALLERY = 1002
    val REQUEST_PERMISSION_STORAGE = 1001

    companion object {
        /**
         * A default MutableSharedFlow keeps no replay, so only collectors already subscribed
         * receive the size ordinal. Because it lives in the companion object, it is shared by
         * every instance.
         */
        val _saveWidget = MutableSharedFlow<Int>()
    }

    /**
     * Runs on the IO dispatcher and downloads each frame's three sizes one after another, skipping
     * any size that is null.
     */
    suspend fun preloadFrames(frames: List<PhotoFrame>) = withContext(Dispatchers.IO) {
        frames.forEach { frame ->
            frame.imgS?.let { downloadFrames(it) }
            frame.imgM?.let { downloadFrames(it) }
            frame.imgL?.let { downloadFrames(it) }
        }
    }

    suspend fun downloadFrames(fileUrl: String) {
        val context = ShortCutApplication.holder.application
        // Checking the cache first avoids fetching a file that is already cached again.
        if (!GlideUtils.isCache(context, fileUrl)) {
            GlideUtils.download(context, fileUrl)
        }
    }

    fun pickGallery(activity: EditWidgetActivity) {
        // This is set before either branch, so it is already in place whether the permission
        // dialog or the picker comes up.
        ShortCutApplication.holder.application.skipNextStart = true
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            pickGalleryWithPermission(activity)
        } else {
            // The picker is not opened in this branch; the result arrives with
            // REQUEST_PERMISSION_STORAGE.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_PERMISSION_STORAGE
            )
        }
    }

    fun saveWidget(
        activity: EditWidgetActivity,
        adapter: WidgetAdapter?,
        widgetSize: WidgetSize,
        source: String,
        unit: Int,
        timeRandom: Boolean,
        photoRandom: Int
    ) {
        // This is set before any check, so a save that returns early (no photo, denied category)
        // still makes discardAndFinish follow the saved path.
        isSave = true
        EventTracker.logEvent("edit", "save")
        // Only the first adapter item is saved; a null adapter or null data returns quietly after
        // the event above has been logged.
        val info = adapter?.data?.get(0) ?: return
        // For example, img "" with photos null shows the toast and stops; a toast failure is
        // ignored.
        if (TextUtils.isEmpty(info.img) && info.photos == null) {
            try {
                Toast.makeText(ShortCutApplication.holder.application, R.string.please_add_photos_to_save, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }
            return
        }
        if (!DialogHelper.checkCategory(activity, info.category)) {
            return DialogHelper.onCategoryDenied(activity)
        }

        info.photoPreview = null
        info.photoRandom = timeRandom
        info.timeUnit = photoRandom
        // The pair keeps its first element and takes unit as its second.
        info.photos?.let { pair ->
            info.photos = pair.first to unit
        }
        val manager = WidgetManager
        manager.saveWidgetLibrary(widgetSize, info)

        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        val bundle = Bundle()
        bundle.putString("size", manager.getSizeName(widgetSize))
        bundle.putString("category", info.category)
        EventTracker.logEvent("widget", "save", source, bundle)

        // Report the first save only once
        if (!PrefsUtils.getBoolean("sng_save", false)) {
            try {
                if (SingularTracker.isInitialized()) {
                    if (!Utils.isEmptyOrNull("sng_save")) {
                        SingularTracker.instance.logEvent("sng_save", null)
                    }
                }
            } catch (e: RuntimeException) {
                SingularTracker.reportException(e)
            }
            // The flag is set even if the tracker was not initialized or threw, so this event is
            // tried at most once.
            PrefsUtils.putBoolean("sng_save", true)
        }
        // This flag is set only when the logger is initialized, so later saves retry until it is.
        if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean("sng_save_fb", false)) {
            FacebookLoggerHolder.logger!!.logEvent("sng_save_fb")
            PrefsUtils.putBoolean("sng_save_fb", true)
        }

        var nativeInfo: WidgetInfo? = null
        try {
            // If the lookup throws, the widget is treated as not yet placed.
            nativeInfo = manager.getWidgetInfo(info.widgetId, widgetSize.ordinal)
        } catch (e: Exception) {
        }
        // A placed widget (non-zero id) is refreshed in place and the editor closes; the flow emit
        // and the pin request are skipped.
        if (nativeInfo != null && nativeInfo.widgetId != 0) {
            updateWidget(activity, info, widgetSize)
            AddSuccessActivity.startWidget(activity, info, widgetSize.ordinal, "edit_widget", true)
            try {
                activity.finish()
            } catch (e: Exception) {
            }
            return
        }

        // The emit runs on the app-wide scope, so saveWidget does not suspend while collectors
        // handle it.
        AppDispatchers.scope.launch {
            _saveWidget.emit(widgetSize.ordinal)
        }

        // The manufacturer was lowercased with the default locale, so "Xiaomi" also matches; those
        // makers and pre-O devices get the guide screen instead of a pin request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "xiaomi" != manufacturer && "vivo" != manufacturer) {
            WidgetReceiver.isPinRequested = true
            manager.requestPinWidget(activity, widgetSize, info)
        } else {
            GuideWidgetActivity.start(activity, "widget_detail")
            EventTracker.logEvent("help_widget", "click", source)
        }
    }

    fun updateWidget(activity: EditWidgetActivity, widgetInfo: WidgetInfo, widgetSize: WidgetSize) {
        InitState.init()
        val intent = Intent(activity, WidgetReceiver::class.java)
        intent.action = "android.iconchanger.widget.action.APPWIDGET_CREATE"
        intent.putExtra("widgetSize", widgetSize.ordinal)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.widgetId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // This is set before the broadcast so it is in place when WidgetReceiver handles the
        // intent.
        WidgetReceiver.pendingWidgetInfo = widgetInfo
        activity.sendBroadcast(intent)
    }

    fun pickGalleryWithPermission(activity: EditWidgetActivity) {
        // OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to images that can be opened as
        // streams; assigning flags replaces any flags set earlier.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        try {
            // If no app can handle the intent, the exception is dropped and nothing opens.
            activity.startActivityForResult(intent, REQUEST_CODE_GALLERY)
        } catch (e: Exception) {
        }
    }

    fun addCachePhoto(img: String) {
        cachePhoto.add(img)
    }

    fun addRemovePhoto(img: String) {
        removePhoto.add(img)
    }

    /**
     * After a save, only the queued paths are deleted. Otherwise every adapter Photo and every
     * queued path not in cachePhoto is deleted. For example, adapter A,B, cache A and queue C
     * delete B and C. An exception stops the rest without any notice.
     */
    fun discardAndFinish(photoAdapter: PhotoAdapter) {
        if (isSave) {
            for (path in removePhoto) {
                removePhoto(path)
                PhotoWidgetHelper.removePhotoInfo(path)
            }
        } else {
            val data = photoAdapter.data
            try {
                data.forEach {
                    if (it is Photo && !cachePhoto.contains(it.img)) {
                        removePhoto(it)
                        PhotoWidgetHelper.removePhotoInfo(it.img)
                    }
                }
                for (img in removePhoto) {
                    if (!cachePhoto.contains(img)) {
                        removePhoto(img)
                        PhotoWidgetHelper.removePhotoInfo(img)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun removePhoto(it: Photo) {
        removePhoto(it.img)
    }

    /**
     * Empty paths and missing files are skipped, and delete errors are ignored.
     */
    fun removePhoto(path: String) {
        try {
            if (path.isNotEmpty() && File(path).exists()) {
                File(path).delete()
            }
        } catch (e: Exception) {
        }
    }
}
