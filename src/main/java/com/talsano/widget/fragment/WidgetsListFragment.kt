/*
 * Shows one category of widgets as a paged two-column grid and controls unlocking before a
 * widget's detail dialog opens. loadData asks WidgetsListViewModel for a page, and each value of
 * viewModel.widgetsList reaches setData through WidgetsListCollector. setData either appends a
 * page or replaces the list, then resets the refresh, loading and load-more state. A click stores
 * the widget in widgetInfo; locked items open an UnlockDialogFragment, and unlockWidget later
 * dismisses it and shows the detail. widgetInfo is cleared by closing, by unlocking, or by the
 * cancel-subscription broadcast.
 */
package com.talsano.widget.fragment

import analytics.EventTracker
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.talsano.shortcut.app.vip.VipHomeBannerHelper
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.viewmodel.LoadingViewModel
import com.talsano.shortcut.databinding.FragmentWidgetsListBinding
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.dialog.UnlockDialogFragment
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.model.WidgetsListBean
import com.talsano.widget.viewmodel.WidgetsListViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import repository.GemsRepository

@AndroidEntryPoint
class WidgetsListFragment : Hilt_WidgetsListFragment() {

    /**
     * One injected dialog serves both detail paths and also receives the forwarded permission
     * results.
     */
    @Inject
    lateinit var widgetDetailDialog: WidgetDetailDialog

    private val viewModel: WidgetsListViewModel by viewModels()
    private val loadingViewModel: LoadingViewModel by viewModels()

    /**
     * Non-null while an unlock dialog is open; itemClick returns early while it is set, so only
     * one can be shown at a time.
     */
    private var unlockDialogFragment: UnlockDialogFragment? = null
    private var widgetsListAdapter: WidgetAdapter? = null
    private var category: String? = null
    /**
     * The clicked widget waiting for an unlock; unlockWidget shows the detail for whatever is held
     * here.
     */
    private var widgetInfo: WidgetInfo? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentWidgetsListBinding {
        return FragmentWidgetsListBinding.inflate(inflater, container, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initView(savedInstanceState: Bundle?) {
        // Null when newInstance got null or there are no arguments; it is passed unchanged to
        // viewModel.loadData.
        category = arguments?.getString(WIDGET_CATEGORY)
        // Gives loadingViewModel the loading and empty-state views so that showLoading, showMsg
        // and hideMsg can toggle them.
        loadingViewModel.loadingIV = binding.loadingLayout.loadingIV
        loadingViewModel.hintIV = binding.emptyLayout.hintIV
        loadingViewModel.hintTitleTV = binding.emptyLayout.hintTitleTV
        // Pull-to-refresh asks for the first page again; setData turns the spinner off when the
        // result arrives.
        binding.srLayout.setOnRefreshListener {
            loadData(false)
        }
        loadingViewModel.showLoading()
        // The first page is asked for once the list collects (initObserves): no replay, so a page that came sooner was lost.
        // Registered here and unregistered in onDestroyView, so there is one registration per
        // view.
        registerLimitReceiver()
        initAdapter()
    }

    override fun initObserves() {
        // When the subscription state becomes true, a pending widget is shown without being saved
        // as unlocked; false values do nothing.
        getSubscriptionState().onEach {
            if (it) {
                unlockWidget(false)
            }
        }.launchIn(lifecycleScope)
        lifecycleScope.launch {
            // Collection runs in the fragment's lifecycleScope, and every emitted value, null
            // included, goes to setData.
            viewModel.widgetsList.onSubscription { loadData(false) }.collect(WidgetsListCollector(this@WidgetsListFragment))
        }
    }

    private fun initAdapter() {
        binding.rvWidgetsList.setHasFixedSize(true)
        val adapter = WidgetAdapter(WidgetSize.SMALL, "home_list").apply {
            // Auto load-more calls loadData(true) near the end of the list, but not while the
            // first page does not fill the screen.
            loadMoreModule.setOnLoadMoreListener { loadData(true) }
            loadMoreModule.isAutoLoadMore = true
            loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        }
        widgetsListAdapter = adapter
        binding.rvWidgetsList.apply {
            val gridLayoutManager = GridLayoutManager(this@WidgetsListFragment.context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // The special view type and every third item take the full row
                    override fun getSpanSize(position: Int): Int {
                        // After onDestroyView the adapter is null, so the rule falls back to the
                        // modulo test: positions 0, 3 and 6 fill a row, while 1 and 2 share one.
                        val itemViewType = widgetsListAdapter?.getItemViewType(position)
                        return if (itemViewType != null && itemViewType == 268436002) {
                            2
                        } else {
                            if (position % 3 == 0) 2 else 1
                        }
                    }
                }
            }
            layoutManager = gridLayoutManager
            this.adapter = widgetsListAdapter
        }
        widgetsListAdapter?.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _: View, position: Int ->
            itemClick(adapter, position)
        }
        binding.rvWidgetsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only a downward scroll hides the shared text guide, and the emit is launched
                // only while the flow's value is still false.
                if (dy > 0) {
                    if (!WidgetsFragment._hideTextGuide.asStateFlow().value) {
                        lifecycleScope.launch {
                            WidgetsFragment._hideTextGuide.emit(true)
                        }
                    }
                }
            }
        })
    }

    private fun itemClick(adapter: BaseQuickAdapter<*, *>, position: Int) {
        val data = adapter.data
        // Items that are not WidgetInfo are ignored, so a click on them does nothing.
        val item = data[position]
        if (item is WidgetInfo) {
            widgetInfo = item
            val bundle = Bundle().apply {
                putString("name", item.name)
            }
            // The click is logged with the widget name before any lock check.
            EventTracker.logEvent("widget", "click", bundle)
            // The item is locked only if it is VIP, the user is not subscribed, and the widget is
            // not unlocked on its own; a VIP "photo" widget skips this and opens the detail
            // directly.
            if ((item.isVip() && !isSubscribed()) && !WidgetManager.isUnlocked(
                    item
                ) && "photo" != item.category
            ) {
                if (unlockDialogFragment != null) {
                    return
                }
                val fragmentManager = childFragmentManager
                val listener = object : UnlockDialogFragment.OnButtonClickListener {
                    // Only spends the gems; the unlock itself comes through onUnlockResult.
                    override fun onPayGems(cost: Int) {
                        GemsRepository.getInstance().spendGems(cost)
                    }

                    // A gem unlock saves the widget and shows it. If unlockVip is true, both the
                    // dialog and widgetInfo are kept, so a later true subscription state can
                    // finish through unlockWidget(false).
                    override fun onUnlockResult(isGemsUnlock: Boolean, unlockVip: Boolean) {
                        if (isGemsUnlock) {
                            unlockWidget(true)
                        } else if (!unlockVip) {
                            widgetInfo = null
                            dismissUnlockDialog()
                        }
                    }

                    override fun onClose() {
                        widgetInfo = null
                        dismissUnlockDialog()
                    }
                }
                unlockDialogFragment = UnlockDialogFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable("widget", item)
                    }
                    setOnButtonClickListener(listener)
                    // Shown in the child fragment manager, so the dialog belongs to this fragment.
                    showAllowingStateLoss(fragmentManager, "alert_dialog")
                }
            } else {
                // If the fragment is detached, nothing is shown and widgetInfo keeps its value.
                activity?.run {
                    widgetDetailDialog.show(this, item, "home_list", this@WidgetsListFragment)
                    widgetInfo = null
                }
            }
        }
    }


    /**
     * A load-more value appends its list, and a null list adds nothing. A first-page value
     * replaces the list only when it is non-empty.
     */
    fun setData(bean: WidgetsListBean?) {
        if (bean?.isLoadMore == true) {
            bean.list?.let {
                widgetsListAdapter?.addData(it)
            }
        } else {
            // Example: a refresh that returns an empty list while 20 items are shown keeps those
            // 20 items and hides the message; the empty message appears only when nothing is
            // shown.
            if (bean?.list.isNullOrEmpty()) {
                if (widgetsListAdapter?.data.isNullOrEmpty()) {
                    loadingViewModel.showMsg()
                } else {
                    loadingViewModel.hideMsg()
                }
            } else {
                loadingViewModel.hideMsg()
                widgetsListAdapter?.setList(bean?.list)
            }
        }
        // These resets run for every value, including null, so a failed load still stops the
        // spinners.
        binding.srLayout.isRefreshing = false
        loadingViewModel.hideLoading()
        widgetsListAdapter?.loadMoreModule?.loadMoreComplete()
        activity?.let { context ->
            val isConnect =
                kotlin.runCatching {
                    var connectivityManager =
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    (connectivityManager.activeNetworkInfo)?.isConnected
                }.getOrNull()
            // While online, load-more follows hasLoadMore. While offline, it stays enabled, so a
            // later scroll can call loadData(true) again.
            if (isConnect == true) {
                widgetsListAdapter?.loadMoreModule?.isEnableLoadMore = bean?.hasLoadMore ?: false
            } else {
                widgetsListAdapter?.loadMoreModule?.isEnableLoadMore = true
            }
        }
    }

    private val limitBroadcast = object : BroadcastReceiver() {
        // A null action becomes the string "null", so it never matches and leaves widgetInfo as it
        // is.
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_CANCEL_SUBS == intent.action.toString()) {
                widgetInfo = null
            }
        }
    }

    /**
     * LocalBroadcastManager delivers only in-process broadcasts; any failure is printed and
     * registration is skipped.
     */
    private fun registerLimitReceiver() {
        context?.let {
            try {
                val filter = IntentFilter()
                filter.addAction(ACTION_CANCEL_SUBS)
                LocalBroadcastManager.getInstance(it).registerReceiver(limitBroadcast, filter)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun unregisterLimitReceiver() {
        context?.let {
            try {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(limitBroadcast)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun unlockWidget(isGems: Boolean) {
        dismissUnlockDialog()
        widgetInfo?.run {
            if (isGems) {
                WidgetManager.saveUnlockedWidget(this)
                widgetsListAdapter?.notifyDataSetChanged()
            }
            activity?.let { activity ->
                widgetDetailDialog.show(activity, this, "home_list", this@WidgetsListFragment)
            }
        }
        widgetInfo = null
    }

    /**
     * If dismissing throws, the exception is swallowed and the field is not cleared, so the
     * itemClick guard stays in place.
     */
    private fun dismissUnlockDialog() {
        try {
            unlockDialogFragment?.dismissAllowingStateLoss()
            unlockDialogFragment = null
        } catch (ignored: Exception) {
        }
    }

    private fun loadData(isLoadMore: Boolean) {
        // Launched in lifecycleScope; the result reaches setData through the collected widgetsList
        // flow, not through a return value.
        lifecycleScope.launch {
            viewModel.loadData(category, isLoadMore, true)
        }
    }

    /**
     * Takes the same path as a gem payment: the widget is saved as unlocked, the list is redrawn,
     * and the detail is shown.
     */
    override fun gemsUnlock() {
        unlockWidget(true)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        // Only in the "photo" category, when items exist, does filterData check the current list;
        // the grid is redrawn only if it returns true.
        widgetsListAdapter?.data?.let {
            if (it.isNotEmpty() && "photo" == category) {
                if (viewModel.filterData(widgetsListAdapter?.data)) {
                    widgetsListAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * True only if the banner was not closed, the last load-more completed, and the loading image
     * is gone; a null loadingIV gives false.
     */
    fun needShowVipBanner(): Boolean {
        return !VipHomeBannerHelper.closed && widgetsListAdapter?.loadMoreModule?.loadMoreStatus == LoadMoreStatus.Complete && loadingViewModel.loadingIV?.visibility == View.GONE
    }

    override fun getSource(): String {
        return "home"
    }

    override fun onDestroyView() {
        // The adapter is emptied and dropped before the view goes away; unregistering here pairs
        // with the single registration made in initView.
        widgetsListAdapter?.setList(null)
        widgetsListAdapter = null
        super.onDestroyView()
        dismissUnlockDialog()
        unregisterLimitReceiver()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded only while attached, because the detail dialog needs the activity.
        activity?.let {
            widgetDetailDialog.onRequestPermissionsResult(
                it,
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    companion object {
        private const val WIDGET_CATEGORY = "widget_category"
        const val ACTION_CANCEL_SUBS = "com.talsano.widget.CANCEL_SUBS"

        /**
         * The category is stored under WIDGET_CATEGORY and read back in initView.
         */
        fun newInstance(category: String?): Fragment {
            return WidgetsListFragment().apply {
                arguments = Bundle().apply {
                    putString(WIDGET_CATEGORY, category)
                }
            }
        }
    }
}
