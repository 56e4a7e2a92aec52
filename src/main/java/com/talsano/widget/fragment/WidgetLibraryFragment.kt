/*
 * Shows the saved widget designs for one widget size and turns a tap on one into binding it to an
 * existing home-screen widget, opening an editor, or adding a new widget. initView reads the size,
 * source and appWidgetId arguments, wires the adapter, starts collecting
 * WidgetLibraryViewModel.widgetsList and then asks the view model to load. Each later refresh
 * reloads through that same path. Taps go through itemClick; for weather designs, a
 * location-permission check and a location fetch come before addWidget pins the widget. Permission
 * prompts are asynchronous, so the tapped item is kept in clickWidgetData for
 * onRequestPermissionsResult to resume from, and saveWidget holds the pinned item until addSuccess
 * is called.
 */
package com.talsano.widget.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.guide.GuideWidgetActivity
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.PermissionHelper
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.viewmodel.LoadingViewModel
import com.talsano.shortcut.databinding.FragmentWidgetLibraryBinding
import com.talsano.widget.activity.EditWidgetActivity
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.manager.LocationFailureListener
import com.talsano.widget.manager.LocationSuccessListener
import com.talsano.widget.manager.NeverCancellationToken
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WeatherBean
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.provider.BaseWidgetProvider
import com.talsano.widget.receiver.WidgetReceiver
import com.talsano.widget.viewmodel.EditWidgetViewModel
import com.talsano.widget.viewmodel.WidgetLibraryViewModel
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.internal.Utils
import di.WeatherEntryPoint
import analytics.FacebookLoggerHolder
import dialogs.DialogHelper
import dagger.hilt.EntryPoints as Services
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import attribution.SingularTracker
import startup.InitState
import analytics.EventTracker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Fragment state is filled from arguments in initView; the public fields appWidgetId, widgetSize
 * and source keep their defaults until then.
 */
class WidgetLibraryFragment :
    BaseFragment<FragmentWidgetLibraryBinding>() {

    companion object FragmentFactory {
        /**
         * Packs the three values under the keys initView reads back. widgetSize is an ordinal into
         * WidgetSize.entries, and a source of "widget" makes a tap reconfigure the widget with
         * appWidgetId instead of adding a new one.
         */
        fun newInstance(widgetSize: Int, source: String, appWidgetId: Int): WidgetLibraryFragment {
            val fragment = WidgetLibraryFragment()

            val bundle = Bundle()
            bundle.putInt("widget_size", widgetSize)
            bundle.putInt("appWidgetId", appWidgetId)
            bundle.putString("source", source)

            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Home-screen widget being configured; 0 means none, and itemClick removes an existing binding
     * only for a nonzero id.
     */
    var appWidgetId: Int = 0
    var widgetSize = WidgetSize.SMALL
    var source = "widget"
    /**
     * Last tapped item, kept so a location-permission result can resume startLocation for it.
     */
    private var clickWidgetData: WidgetInfo? = null
    /**
     * Item handed to a pin request; addSuccess consumes it and then clears it.
     */
    private var saveWidget: WidgetInfo? = null
    private var widgetAdapter: WidgetAdapter? = null
    private val loadingViewModel: LoadingViewModel by viewModels()
    private val widgetLibraryViewModel: WidgetLibraryViewModel by viewModels()

    /**
     * Stores the design in the library first, so it stays saved even when pinning is not offered
     * or fails. Below Android O, or on Xiaomi and Vivo devices, a guide screen is shown instead of
     * a pin request.
     */
    private fun addWidget(activity: FragmentActivity, widgetData: WidgetInfo) {
        WidgetManager.saveWidgetLibrary(widgetSize, widgetData)

        val params = Bundle()
        params.putString("size", WidgetManager.getSizeName(widgetSize))
        params.putString("category", widgetData.category)
        EventTracker.logEvent("widget", "save", source, params)

        // the first saved widget is reported only once to Singular and to Facebook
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
            PrefsUtils.putBoolean("sng_save", true)
        }
        // Unlike the Singular flag, which is set whether or not the tracker was initialized, the
        // Facebook flag is set only when the logger exists, so a save without it reports on a
        // later save.
        val facebookLogger = if (FacebookLoggerHolder.isLoggerInitialized()) FacebookLoggerHolder.logger else null
        if (facebookLogger != null && !PrefsUtils.getBoolean("sng_save_fb", false)) {
            facebookLogger.logEvent("sng_save_fb")
            PrefsUtils.putBoolean("sng_save_fb", true)
        }

        val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manufacturer == "xiaomi" || manufacturer == "vivo") {
            GuideWidgetActivity.start(activity, "widget_detail")
            EventTracker.logEvent("help_widget", "click", source)
        } else {
            // Set before the pin request so that addSuccess finds the item afterwards;
            // isPinRequested marks the pending request on WidgetReceiver and is reset if the
            // request is refused.
            saveWidget = widgetData
            WidgetReceiver.isPinRequested = true
            if (!WidgetManager.requestPinWidget(activity, widgetSize, widgetData)) {
                // The launcher can't pin widgets: the guide explains adding one by hand.
                WidgetReceiver.isPinRequested = false
                GuideWidgetActivity.start(activity, "widget_detail")
            }
        }
    }

    /**
     * Checks run in a fixed order: category access, already-placed designs, photo designs, then
     * reconfiguring versus adding. Each branch returns or ends the method, so one tap takes
     * exactly one path.
     */
    private fun itemClick(adapter: BaseQuickAdapter<*, *>, position: Int) {
        val activity = activity ?: return
        val item = adapter.data[position] as WidgetInfo

        // A refused category stops here, before clickWidgetData is replaced.
        if (!DialogHelper.checkCategory(activity, item.category)) {
            DialogHelper.onCategoryDenied(activity)
            return
        }

        clickWidgetData = item

        val params = Bundle()
        params.putString("name", item.name)
        params.putString("size", when (widgetSize) {
            WidgetSize.SMALL -> "small"
            WidgetSize.MEDIUM -> "medium"
            WidgetSize.LARGE -> "large"
        })
        EventTracker.logEvent("widget_library", "switch", source, params)

        // A nonzero widgetId means the design is already on the home screen, so non-photo designs
        // only get a confirmation toast. Toast errors are swallowed.
        if (item.widgetId != 0 && item.category != "photo") {
            try {
                Toast.makeText(
                    ShortCutApplication.holder.application,
                    R.string.successfully_added,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {

            }
            return
        }

        // Photo designs go to the editor when already placed or when not reconfiguring; an
        // unplaced photo design with source "widget" falls through to the binding below.
        if ("photo" == item.category && (item.widgetId != 0 || source != "widget")) {
            EditWidgetActivity.start(activity, item, widgetSize.ordinal, "widget_detail")
            return
        }

        // When reconfiguring, any design bound to appWidgetId is removed for this size. The tapped
        // design takes that id, is saved and pushed to the widget, and every activity in
        // ActivityStack is finished.
        if (source == "widget") {
            if (appWidgetId != 0) {
                WidgetManager.removeWidget(appWidgetId, activity, widgetSize)
            }
            item.widgetId = appWidgetId
            WidgetManager.saveWidgetLibrary(widgetSize, item)
            updateWidget(item)
            ActivityStack.finishAll()
        } else {
            // Weather needs a location. When permission is missing, the request is started and the
            // flow resumes in onRequestPermissionsResult.
            if ("weather" == item.category) {
                if (permissionApproved(this, activity)) {
                    startLocation(activity, item)
                }
            } else {
                addWidget(activity, item)
            }
        }
    }

    /**
     * Returns whether location permission is already held. When it is not, it only starts the
     * request and returns false, so the caller stops and the result callback continues.
     */
    private fun permissionApproved(fragment: Fragment, activity: FragmentActivity): Boolean {
        val permissionEnabled = DialogHelper.hasLocationPermission(activity)
        if (!permissionEnabled) {
            // Below Q the request goes through PermissionHelper. From Q on, an explanatory dialog
            // leads to request code 1111, and skipNextStart is set first;
            // onRequestPermissionsResult resets it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val message = activity.getString(R.string.weather_location_permissions)
                PermissionHelper.requestPermissions(
                    fragment,
                    message,
                    *arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            } else {
                (ShortCutApplication.holder.application).skipNextStart = true
                val message = activity.getString(R.string.weather_location_permissions_q)
                DialogHelper.showPermissionDialog(activity, message) {
                    fragment.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        1111
                    )
                }
            }
        }
        return permissionEnabled
    }

    /**
     * Adds the weather widget only once a weather result exists. A fresh cached result is used
     * directly; otherwise a low-power current-location fetch runs through the listeners, which
     * call weatherDataCallback. A null result shows a failure toast and adds nothing.
     */
    private fun startLocation(activity: FragmentActivity, widgetData: WidgetInfo) {
        val service = ShortCutApplication.holder.application
        val weatherDataCallback =
            { weatherBean: WeatherBean? ->
                if (weatherBean != null) {
                    addWidget(activity, widgetData)
                } else {
                    try {
                        Toast.makeText(
                            service,
                            R.string.request_location_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                    }
                }

                Unit
            }

        val serviceC = Services.get(service, WeatherEntryPoint::class.java)
        val weatherRepository = serviceC.getWeatherRepository()

        if (weatherRepository.isLocationEnabled(activity)) {
            // cached weather stays valid until the end of the hour it was fetched in
            var diff = 60L
            try {
                // Example: a last update at 9:42 gives diff 60 - 42 = 18 minutes, so the cache is
                // used only until 10:00. If formatting fails, diff stays 60.
                diff =
                    (60 - SimpleDateFormat("mm").format(Date(weatherRepository.lastUpdateTime))
                        .toInt()).toLong()
            } catch (e: Exception) {
            }
            try {
                // Both a stored weather and a young enough timestamp are needed to skip the fetch;
                // any exception here reports null through the callback.
                if (weatherRepository.loadWeather() != null && System.currentTimeMillis() - weatherRepository.lastUpdateTime < TimeUnit.MINUTES.toMillis(diff)) {
                    weatherDataCallback(weatherRepository.loadWeather())
                } else {
                    // startLocation returns before this fetch completes; the success and failure
                    // listeners both receive weatherDataCallback and the repository.
                    LocationServices.getFusedLocationProviderClient(service)
                        .getCurrentLocation(
                            LocationRequest.PRIORITY_LOW_POWER,
                            NeverCancellationToken()
                        )
                        .addOnSuccessListener(
                            LocationSuccessListener(
                                weatherRepository,
                                weatherDataCallback
                            )
                        )
                        .addOnFailureListener(
                            LocationFailureListener(
                                weatherRepository,
                                weatherDataCallback
                            )
                        )
                }
            } catch (e: Exception) {
                weatherDataCallback(null)
            }
        } else {
            // With location services off, a dialog offers the system location settings, and this
            // tap does not add the widget.
            val message = activity.getString(R.string.open_location_services)
            DialogHelper.showPermissionDialog(activity, message) {
                SystemUtils.openLocationSettings(activity)
            }
        }
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentWidgetLibraryBinding {
        return FragmentWidgetLibraryBinding.inflate(layoutInflater)
    }

    @SuppressLint("InlinedApi", "NotifyDataSetChanged")
    override fun initView(savedInstanceState: Bundle?) {
        val arguments = arguments
        // widget_size is an ordinal. A missing bundle or key gives the first entry, and an
        // out-of-range value throws.
        widgetSize = WidgetSize.entries.toTypedArray()[arguments?.getInt("widget_size") ?: 0]
        source = arguments?.getString("source", "widget") ?: "widget"
        // INVALID_APPWIDGET_ID is 0, so a missing id and a missing bundle both give 0.
        appWidgetId = arguments?.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID) ?: 0

        // Hands the loading and empty-state views to the view model so that showMsg, hideMsg and
        // hideLoading can toggle them.
        loadingViewModel.loadingIV = (binding.loadingLayout.loadingIV)
        loadingViewModel.hintIV = (binding.emptyLayout.hintIV)
        loadingViewModel.hintTitleTV = (binding.emptyLayout.hintTitleTV)
        binding.emptyLayout.hintTitleTV.text = getString(R.string.no_widget_yet)

        // The adapter is created before the collector starts because list results are applied
        // through widgetAdapter.
        initAdapter()

        observerWidgetList()
        loadData()
    }

    /**
     * Clearing the adapter's list and dropping the adapter turns later collector or delete
     * callbacks, which go through widgetAdapter?., into no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        widgetAdapter?.data?.clear()
        widgetAdapter = null
    }

    /**
     * Both flows emit a widget size ordinal, and only emissions for this fragment's size reload
     * the list. Collection runs in the view lifecycle scope, so it ends with the view.
     */
    override fun initObserves() {
        BaseWidgetProvider.widgetSizeFlow.onEach {
            try {
                if (it == widgetSize.ordinal) {
                    refreshUi()
                }
            } catch (e: Exception) {
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        EditWidgetViewModel._saveWidget.onEach {
            try {
                if (it == widgetSize.ordinal) {
                    refreshUi()
                }
            } catch (e: Exception) {
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    // 1111: foreground location request, 1112: background location request
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val activity = activity ?: return

        // On a foreground grant below Q, location starts for the remembered item. From Q on,
        // background location is requested next with 1112, and location starts after that answer.
        if (requestCode == 1111) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val widgetData = clickWidgetData
                    if (widgetData != null && !TextUtils.isEmpty(source)) {
                        startLocation(activity, widgetData)
                    }
                } else {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        1112
                    )
                }
            } else {
            // A 1111 denial: when no rationale would be shown, a message appears below Q; from Q
            // on, app settings open. The skip set before the request is cleared here too.
            (ShortCutApplication.holder.application).skipNextStart = false
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val message = activity.getString(R.string.weather_location_permissions)
                    DialogHelper.showPermissionDialog(activity, message)
                } else {
                    SystemUtils.openAppSettings(activity)
                }
            }
            }
        }
        // Location starts after any 1112 answer, granted or not; only clickWidgetData and a
        // non-empty source are checked.
        if (requestCode == 1112) {
            (ShortCutApplication.holder.application).skipNextStart = false

            val widgetData = clickWidgetData
            if (widgetData != null && !TextUtils.isEmpty(source)) {
                startLocation(activity, widgetData)
            }
        }
    }

    /**
     * Hands the item to WidgetReceiver through the static pendingWidgetInfo, set before sending so
     * it is in place when the broadcast is handled. The size ordinal and appWidgetId travel as
     * extras.
     */
    fun updateWidget(widgetInfo: WidgetInfo) {
        val activity = activity ?: return
        InitState.init()
        val intent = Intent(activity, WidgetReceiver::class.java).apply {
            action = "android.iconchanger.widget.action.APPWIDGET_CREATE"
            putExtra("widgetSize", widgetSize.ordinal)
            putExtra("appWidgetId", appWidgetId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        WidgetReceiver.pendingWidgetInfo = widgetInfo
        activity.sendBroadcast(intent)
    }

    /**
     * A delete tap removes the item from the adapter and from the stored library for this size,
     * and removing the last item shows the empty-state message. Small widgets use a two-column
     * grid; other sizes use a single-column list.
     */
    private fun initAdapter() {
        widgetAdapter = WidgetAdapter(widgetSize, "widget_library")

        try {
            widgetAdapter?.addChildClickViewIds(R.id.ivDel)
            widgetAdapter?.setOnItemChildClickListener { _, _, position ->
                val widgetInfo = widgetAdapter?.getItem(position)
                if (widgetInfo != null) {
                    widgetAdapter?.removeAt(position)
                    WidgetManager.removeWidgetFromLibrary(widgetInfo, widgetSize)
                    EventTracker.logEvent("widget_library", "delete", source)

                    if (widgetAdapter?.data.isNullOrEmpty()) {
                        loadingViewModel.showMsg()
                    }
                }
            }
        } catch (e: Exception) {
        }

        binding.rvWidgets.apply {
            adapter = widgetAdapter
            layoutManager = when (widgetSize) {
                WidgetSize.SMALL -> GridLayoutManager(activity, 2)
                else -> LinearLayoutManager(activity)
            }
        }

        widgetAdapter?.setOnItemClickListener { adapter, view, position ->
            itemClick(adapter, position)
        }
    }

    /**
     * Returns without loading when the fragment is not attached. Otherwise, results arrive through
     * widgetsList rather than as a return value.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun loadData() {
        if (!isAdded || isDetached || fragmentManager == null) {
            return
        }
        widgetLibraryViewModel.loadData(widgetSize)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun observerWidgetList() {
        // An empty result clears the list and shows the empty message, and a non-empty one
        // replaces the list. Either kind of result hides the loading indicator.
        viewLifecycleOwner.lifecycleScope.launch {
            widgetLibraryViewModel.widgetsList.collect {
                if (it.isEmpty()) {
                    widgetAdapter?.data?.clear()
                    widgetAdapter?.notifyDataSetChanged()
                    loadingViewModel.showMsg()
                } else {
                    widgetAdapter?.setList(it)
                    loadingViewModel.hideMsg()
                }
                loadingViewModel.hideLoading()
            }
        }
    }

    /**
     * Acts only after addWidget stored a pin candidate: it reloads the list, opens the success
     * screen with the given id, and clears saveWidget so repeat calls do nothing.
     */
    fun addSuccess(id: Int) {
        val activity = activity ?: return
        if (saveWidget != null) {
            refreshUi()
            AddSuccessActivity.startWidget(activity, saveWidget!!, id)
            saveWidget = null
        }
    }

    /**
     * Reloads the list for this size; initObserves calls it when a matching size is reported.
     */
    fun refreshUi() {
        loadData()
    }
}
