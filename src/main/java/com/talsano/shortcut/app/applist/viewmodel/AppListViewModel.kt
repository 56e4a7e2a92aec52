/*
 * Drives a bottom-sheet app picker whose search box filters apps by name. showAppListDialog builds
 * the sheet, starts one collector on appList, then launches the first fetch. fetchAppList and
 * searchPkg both query appListManager and emit into appList, which AppListFlowCollector pushes
 * into appListAdapter. Tapping an item dismisses the sheet and emits the chosen AppInfo with the
 * caller's emitCode on chooseAppInfo. appListManager must be assigned before the dialog is shown.
 */
package com.talsano.shortcut.app.applist.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talsano.shortcut.app.applist.adapter.AppListAdapter
import com.talsano.shortcut.app.applist.manager.AppListManager
import com.talsano.widget.dialog.BaseBottomSheetDialog
import com.magicwidget.themepack.iconchanger.allfree.R
import appinfo.AppInfo
import analytics.EventTracker
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppListViewModel : ViewModel() {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException, so both query
     * methods depend on it being set first.
     */
    lateinit var appListManager: AppListManager
    var appListAdapter: AppListAdapter? = null

    /**
     * No replay and no buffer, so a list emitted while nothing collects appList is dropped rather
     * than kept for a later collector.
     */
    private val _appList = MutableSharedFlow<List<AppInfo>>()
    val appList: SharedFlow<List<AppInfo>> = _appList

    private var bottomSheetDialog: BaseBottomSheetDialog? = null
    /**
     * Holds the collector launched by showAppListDialog so that the next call can cancel it before
     * starting another.
     */
    private var appListJob: Job? = null

    /**
     * Pairs the chosen app with the emitCode given to showAppListDialog; for example, a dialog
     * opened with emitCode 2 answers with (app, 2), so a collector can tell which request a pick
     * belongs to.
     */
    private val _chooseAppInfo = MutableSharedFlow<Pair<AppInfo, Int>>()
    val chooseAppInfo: SharedFlow<Pair<AppInfo, Int>> = _chooseAppInfo

    suspend fun fetchAppList() {
        _appList.emit(appListManager.queryAppList())
    }

    // A null key keeps every app; otherwise match the name prefix, ignoring case
    suspend fun searchPkg(pkg: String?) {
        // Example: with apps Camera, calendar and Maps and the key "ca", startsWith with
        // ignoreCase true keeps Camera and calendar.
        _appList.emit(appListManager.queryAppList().asSequence().filter {
            pkg?.let { p -> it.appName.startsWith(p, true) } ?: true
        }.toList())
    }

    /**
     * Dismisses any open sheet and drops the adapter so neither outlives the view model;
     * coroutines launched here end with viewModelScope.
     */
    override fun onCleared() {
        bottomSheetDialog?.dismiss()
        bottomSheetDialog = null
        appListAdapter = null
        super.onCleared()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showAppListDialog(context: Context?, emitCode: Int = -1, trackExtra: String? = null) {
        // A sheet that is already showing makes this call do nothing, so repeated taps don't stack
        // dialogs; a null context also returns before any event is logged.
        val dismiss = bottomSheetDialog?.isShowing ?: false
        if (dismiss) return
        context ?: return

        EventTracker.logEvent("select_app", "show", trackExtra)
        bottomSheetDialog = BaseBottomSheetDialog(context)

        val view = View.inflate(context, R.layout.dialog_bottom_sheet_app_list, null)
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        val rvApps: RecyclerView = view.findViewById(R.id.rvApps)
        val ivClose: ImageView = view.findViewById(R.id.ivClose)
        val etSearch: EditText = view.findViewById(R.id.etSeatch)
        val ivLoading: CardView = view.findViewById(R.id.loadingIV)

        // Returns false so the EditText still handles the touch itself; only the finger's release
        // shows the cursor and logs the tap.
        etSearch.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                etSearch.isCursorVisible = true
                EventTracker.logEvent("icon_choose", "click", trackExtra)
            }
            false
        }
        // Hide the keyboard on the search action or Enter
        etSearch.setOnEditorActionListener { v, actionId, event -> handleEditorAction(etSearch, v, actionId, event) }
        ivClose.setOnClickListener { dismissBottomSheet(this, it) }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Each text change launches its own query and emit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.run {
                    viewModelScope.launch { searchPkg(s.toString()) }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // AppListFlowCollector reads this property at each emission, so a list that arrives after
        // dismissal meets null and is not shown.
        appListAdapter = AppListAdapter()

        rvApps.layoutManager = LinearLayoutManager(context)
        rvApps.adapter = appListAdapter

        // Runs on every dismissal, including the close button and item taps; clearing
        // bottomSheetDialog lets the isShowing check at the top pass on the next call.
        bottomSheetDialog?.setOnDismissListener {
            try {
                etSearch.isCursorVisible = false
                val imm =
                    context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
            } catch (e: Exception) {
            }
            bottomSheetDialog = null
            appListAdapter = null
            EventTracker.logEvent("select_app", "close", trackExtra)
        }
        bottomSheetDialog?.show()
        // Dismissing first nulls appListAdapter, but the callback's adapter argument still holds
        // the data; a failed cast or bad position is caught and nothing is emitted.
        appListAdapter?.setOnItemClickListener { adapter, _, position ->
            EventTracker.logEvent("select_app", "click", trackExtra)
            bottomSheetDialog?.dismiss()
            viewModelScope.launch {
                try {
                    _chooseAppInfo.emit(adapter.data[position] as AppInfo to emitCode)
                } catch (e: Exception) {
                }
            }
        }
        // Cancelling the old collector keeps only one AppListFlowCollector active, so emissions
        // update only the newest sheet's loading card.
        appListJob?.cancel(); appListJob = viewModelScope.launch {
            appList.collect(AppListFlowCollector(ivLoading, this@AppListViewModel))
        }

        // The loading card stays visible until this list reaches the collector.
        viewModelScope.launch {
            fetchAppList()
        }
    }

    companion object {
        @JvmStatic
        fun dismissBottomSheet(vm: AppListViewModel, v: View) {
            vm.bottomSheetDialog?.dismiss()
        }

        @JvmStatic
        fun handleEditorAction(etSearch: EditText, v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            val context = etSearch.context
            // Accepts the IME search action or an Enter key event; the keyboard is hidden when no
            // key event is passed or on key release, and true is returned for both down and up so
            // the key is consumed.
            return if ((actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (event == null || event.action == KeyEvent.ACTION_UP) {
                    try {
                        etSearch.isCursorVisible = false
                        val imm =
                            context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
                    } catch (e: Exception) {
                    }
                }
                true
            } else {
                false
            }
        }
    }
}
