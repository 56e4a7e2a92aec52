/*
 * Shows a bottom sheet with three previews of one widget (small, medium, large), lets the user
 * save the chosen size, and can fetch location and weather before saving. show() builds the sheet
 * and keeps its views, fragments and arguments in public fields; WidgetShowListener and
 * WidgetDismissListener read and clear those same fields when the sheet appears and goes away.
 * startLocation ends in saveWidget once weather is at hand, and permission replies come back
 * through onRequestPermissionsResult, which resumes only with the widgetInfo and source stored by
 * show(). saveWidget reads the pager's current page, so it depends on the sheet's views still
 * being set.
 */
package com.talsano.widget.dialog

import analytics.EventTracker
import ads.loader.NativeAd2
import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import attribution.SingularTracker
import com.google.android.gms.location.LocationServices
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.guide.GuideWidgetActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.IndicatorView
import com.talsano.widget.fragment.WidgetPreviewFragment
import com.talsano.widget.manager.LocationFailureListener
import com.talsano.widget.manager.LocationSuccessListener
import com.talsano.widget.manager.NeverCancellationToken
import com.talsano.widget.manager.WeatherRepository
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WeatherBean
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.WidgetReceiver
import com.magicwidget.themepack.iconchanger.allfree.BuildConfig
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.internal.Utils
import dialogs.DialogHelper
import analytics.FacebookLoggerHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class WidgetDetailDialog(val locationHelper: WeatherRepository) {

    /**
     * Kept from the last show() so onRequestPermissionsResult can resume; dismiss() clears
     * widgetInfo, after which permission replies start nothing.
     */
    var widgetInfo: WidgetInfo? = null
    var source: String? = null
    var fragment: Fragment? = null
    var bottomSheetDialog: BaseBottomSheetDialog? = null
    /**
     * The previews of the open sheet; WidgetDismissListener removes them from the activity and
     * empties this list.
     */
    var fragments = ArrayList<Fragment>()
    var animator: ObjectAnimator? = null
    /**
     * Native ad object; both the show and dismiss listeners destroy it, and only the dismiss
     * listener nulls it.
     */
    var onDismissCallback: NativeAd2<*>? = null
    var viewPager: ViewPager2? = null
    var progressBar: ProgressBar? = null
    var saveText: TextView? = null
    /**
     * Epoch millis of the last accepted show(); WidgetDismissListener resets it to 0, so the guard
     * in show() only throttles calls made while a recently opened sheet is still up.
     */
    var lastShowTime: Long = 0

    @SuppressLint("InlinedApi")
    fun show(activity: FragmentActivity, widgetInfo: WidgetInfo, source: String?, fragment: Fragment) {
        // A call within 2500 ms of the last accepted one is ignored entirely: taps at 0 ms and 300
        // ms open one sheet.
        if (System.currentTimeMillis() - lastShowTime < 2500) {
            return
        }
        this.widgetInfo = widgetInfo
        this.source = source
        this.fragment = fragment

        lastShowTime = System.currentTimeMillis()

        EventTracker.logEvent("wid_choice", "show", source, Bundle().apply {
            putString("name", widgetInfo.name)
            putString("category", widgetInfo.category)
        })

        bottomSheetDialog = BaseBottomSheetDialog(activity)
        val contentView = View.inflate(activity, R.layout.dialog_bottom_sheet_widget_detail, null)

        // Touches outside do not close the sheet; the close icon goes through dismiss().
        bottomSheetDialog?.setCanceledOnTouchOutside(false)
        bottomSheetDialog?.setContentView(contentView)
        val bottomSheet: FrameLayout? = bottomSheetDialog?.findViewById(R.id.design_bottom_sheet)
        // Clearing the bottom-sheet container's background leaves only the inflated layout's own
        // background visible.
        bottomSheet?.setBackgroundResource(android.R.color.transparent)

        val ivClose: ImageView = contentView.findViewById(R.id.ivClose)
        viewPager = contentView.findViewById<View>(R.id.viewPager) as ViewPager2
        val indicator: IndicatorView = contentView.findViewById(R.id.indicator)
        val tvSize: TextView = contentView.findViewById(R.id.tvSize)
        saveText = contentView.findViewById<View>(R.id.tvSave) as TextView
        val adContainer = contentView.findViewById<View>(R.id.adContainer) as FrameLayout
        progressBar = contentView.findViewById<View>(R.id.loading) as ProgressBar

        val ivTree: ImageView = contentView.findViewById(R.id.ivTree)
        val ivHat: ImageView = contentView.findViewById(R.id.ivHat)
        // These decorations are shown only in the build flavor named christmas.
        if ("christmas" == BuildConfig.FLAVOR) {
            ivTree.visibility = View.VISIBLE
            ivHat.visibility = View.VISIBLE
        }

        // Page order SMALL, MEDIUM, LARGE is relied on by saveWidget and updateSizeText, which map
        // positions 0, 1, 2 to those sizes.
        val fragments = ArrayList<Fragment>().apply {
            add(WidgetPreviewFragment.newInstance(widgetInfo, WidgetSize.SMALL.ordinal, source))
            add(WidgetPreviewFragment.newInstance(widgetInfo, WidgetSize.MEDIUM.ordinal, source))
            add(WidgetPreviewFragment.newInstance(widgetInfo, WidgetSize.LARGE.ordinal, source))
        }
        this.fragments = fragments

        val adapter = WidgetPagerAdapter(activity, fragments)
        // A limit of 3 keeps all three previews alive instead of recreating them while swiping.
        viewPager?.offscreenPageLimit = 3
        viewPager?.isNestedScrollingEnabled = false
        viewPager?.adapter = adapter
        // Opens on MEDIUM without animation; the indicator and size text below are set to page 1
        // by hand because the page callback is registered only afterwards.
        viewPager?.setCurrentItem(1, false)

        // Mutable holders, starting at -1 and empty, handed to PageOffsetTransformer with the
        // small widget's dimensions.
        val ref = Ref.IntRef()
        ref.element = -1
        val ref2 = Ref.ObjectRef<View>()
        val dim = WidgetManager.getWidgetDimensions(WidgetSize.SMALL)
        viewPager?.setPageTransformer(PageOffsetTransformer(ref, ref2, dim))

        indicator.setPageIndicators(3)
        indicator.setCurrentPage(1)
        updateSizeText(tvSize, 1)

        viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                indicator.setCurrentPage(position)
                updateSizeText(tvSize, position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        ivClose.setOnClickListener { dismiss() }

        // Photo widgets relabel the save button as edit; the click listener is the same for every
        // category.
        if ("photo" == widgetInfo.category) {
            saveText?.text = activity.getString(R.string.edit)
        }

        // A null source is passed on as an empty string.
        saveText?.setOnClickListener(WidgetDetailClickListener(this, activity, widgetInfo, source ?: "", fragment))
        bottomSheetDialog?.setOnShowListener(WidgetShowListener(this, adContainer))
        bottomSheetDialog?.setOnDismissListener(
            WidgetDismissListener(
                this,
                activity,
                adContainer,
                source
            )
        )
        bottomSheetDialog?.show()
    }

    /**
     * Saves the widget at the current page's size, logs analytics, then asks the launcher to pin
     * it or opens the manual guide. With no pager the position falls back to 0, giving SMALL; any
     * position outside 0..2 gives MEDIUM.
     */
    fun saveWidget(activity: FragmentActivity, info: WidgetInfo, source: String?) {
        val pos = viewPager?.getCurrentItem() ?: 0
        val size = when (pos) {
            0 -> WidgetSize.SMALL
            1 -> WidgetSize.MEDIUM
            2 -> WidgetSize.LARGE
            else -> WidgetSize.MEDIUM
        }
        val manager = WidgetManager
        manager.saveWidgetLibrary(size, info)

        val brand = Build.MANUFACTURER.lowercase(Locale.getDefault())
        EventTracker.logEvent("widget", "save", source, Bundle().apply {
            putString("size", manager.getSizeName(size))
            putString("category", info.category)
        })

        // A stored flag makes this first-save attribution event fire at most once; the flag is
        // written whether the tracker was ready or the call threw, so later saves never retry it.
        if (!PrefsUtils.getBoolean("sng_save", false)) {
            try {
                if (SingularTracker.isInitialized()) {
                    if (!Utils.isEmptyOrNull("sng_save")) {
                        SingularTracker.instance.logEvent("sng_save", null)
                    }
                }
            } catch (e : RuntimeException) {
                SingularTracker.reportException(e)
            }
            PrefsUtils.putBoolean("sng_save", true)
        }

        // Here the flag is written only when the logger is initialized, so the event can still
        // fire on a later save.
        if (FacebookLoggerHolder.isLoggerInitialized()) {
            if (!PrefsUtils.getBoolean("sng_save_fb", false)) {
                FacebookLoggerHolder.logger!!.logEvent("sng_save_fb")
                PrefsUtils.putBoolean("sng_save_fb", true)
            }
        }

        // Pinning is tried only on API 26+ and when the lowercased manufacturer is neither of the
        // two listed; every other case goes straight to the guide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && brand != "xiaomi" && brand != "vivo") {
            // Set before the request so WidgetReceiver sees a pending pin; cleared again when the
            // launcher refuses.
            WidgetReceiver.isPinRequested = true
            if (!manager.requestPinWidget(activity, size, info)) {
                // The launcher can't pin widgets: the guide explains adding one by hand.
                WidgetReceiver.isPinRequested = false
                GuideWidgetActivity.start(activity, "widget_detail")
            }
        } else {
            GuideWidgetActivity.start(activity, "widget_detail")
            EventTracker.logEvent("help_widget", "click", source)
        }
    }

    /**
     * Handles replies to the fine/coarse request (1111) and the background-location request
     * (1112); both routes reach startLocation only while widgetInfo is set and source is
     * non-empty.
     */
    fun onRequestPermissionsResult(
        activity: FragmentActivity,
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        val info = widgetInfo
        val src = source
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, the fine-location entry in the array
            // PermissionApprovedCallback sends. On API 29+ with a fragment held, background
            // location is asked next and startLocation waits for that reply.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (fragment != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        fragment?.requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), ACTION_REQUEST_CODE_BACK_LOCATION)
                    } else {
                        if (info == null || src.isNullOrEmpty()) return
                        startLocation(activity, info, src)
                    }
                } else {
                    if (info == null || src.isNullOrEmpty()) return
                    startLocation(activity, info, src)
                }
            } else {
                ShortCutApplication.holder.application.skipNextStart = false
                // A false rationale after a denial is read as no longer askable: API 29+ opens app
                // settings, older versions show the permission dialog if a fragment is held; a
                // true rationale does nothing.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        SystemUtils.openAppSettings(activity)
                    } else {
                        fragment?.let {
                            DialogHelper.showPermissionDialog(activity, activity.getString(R.string.weather_location_permissions))
                        }
                    }
                }
            }
        }

        // The background reply continues to startLocation whether it was granted or not.
        if (requestCode == ACTION_REQUEST_CODE_BACK_LOCATION) {
            ShortCutApplication.holder.application.skipNextStart = false
            if (info == null || src.isNullOrEmpty()) return
            startLocation(activity, info, src)
        }
    }

    /**
     * Hands out the prebuilt fragments instead of creating new ones, so count and order come from
     * the list show() passes in.
     */
    class WidgetPagerAdapter(
        fragmentActivity: FragmentActivity,
        private val fragments: List<Fragment>
    ) : FragmentStateAdapter(fragmentActivity) {
        override fun createFragment(position: Int): Fragment = fragments[position]

        override fun getItemCount(): Int = fragments.size
    }

    /**
     * With location services off, only a prompt to open location settings is shown. Otherwise the
     * spinner replaces the save label, and the callback decides: a WeatherBean saves the widget,
     * null shows a failure toast.
     */
    fun startLocation(activity: FragmentActivity, info: WidgetInfo, source: String?) {
        if (locationHelper.isLocationEnabled(activity)) {
            progressBar?.visibility = View.VISIBLE
            saveText?.text = ""
            // Restores the button on every outcome; after dismissal the view fields are null and
            // these calls do nothing.
            val callback = fun(bean: WeatherBean?) {
                progressBar?.visibility = View.GONE
                saveText?.text = activity.getString(R.string.widget_save)
                if (bean != null) {
                    saveWidget(activity, info, source)
                } else {
                    try {
                        Toast.makeText(ShortCutApplication.holder.application, R.string.request_location_failed, Toast.LENGTH_SHORT).show()
                    } catch (ignored: Exception) {
                    }
                }
            }
            // Cached weather stays valid until the end of the hour it was fetched in
            var minutes = 60L
            try {
                // Minutes left in the hour of the last update, in the default time zone: an update
                // at 14:20 gives 40, so the cache is used until 15:00; if formatting fails, 60
                // stays.
                minutes = 60L - SimpleDateFormat("mm").format(Date(locationHelper.lastUpdateTime)).toInt()
            } catch (ignored: Exception) {
            }
            try {
                // The cache is used only when weather is stored and younger than that limit;
                // otherwise a fresh fix is requested and the listeners pass the outcome to the
                // callback.
                if (locationHelper.loadWeather() != null && System.currentTimeMillis() - locationHelper.lastUpdateTime < TimeUnit.MINUTES.toMillis(minutes)) {
                    callback(locationHelper.loadWeather())
                } else {
                    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ShortCutApplication.holder.application)
                    fusedLocationProviderClient.getCurrentLocation(104, NeverCancellationToken())
                        .addOnSuccessListener(LocationSuccessListener(locationHelper, callback))
                        .addOnFailureListener(LocationFailureListener(locationHelper, callback))
                }
            } catch (e: Exception) {
                // An exception on either path reports failure through the callback, so the spinner
                // is still cleared.
                callback(null)
            }
        } else {
            DialogHelper.showPermissionDialog(activity, activity.getString(R.string.open_location_services), StartLocationSettingsCallback(activity))
        }
    }

    /**
     * Clearing widgetInfo first stops later permission replies from reaching startLocation;
     * dismissing the dialog fires WidgetDismissListener, which clears the rest. Exceptions are
     * swallowed.
     */
    fun dismiss() {
        try {
            if (animator != null && animator?.isRunning == true) {
                animator?.cancel()
            }
            animator = null
            widgetInfo = null
            bottomSheetDialog?.dismiss()
            bottomSheetDialog = null
        } catch (ignored: Exception) {
        }
    }

    /**
     * Page 1 is medium, 2 is large, and every other value, including 0, is small.
     */
    fun updateSizeText(tvSize: TextView, position: Int) {
        val resId = when (position) {
            1 -> R.string.widget_medium
            2 -> R.string.widget_large
            else -> R.string.widget_small
        }
        tvSize.text = tvSize.context.getString(resId)
    }

    companion object {
        /**
         * Equal to the code PermissionApprovedCallback sends, which is how its reply is
         * recognised.
         */
        private const val PERMISSION_REQUEST_CODE = 1111
        private const val ACTION_REQUEST_CODE_BACK_LOCATION = 1112
    }
}
