/*
 * Shows a paged list of icons with pull-to-refresh, automatic load-more and an ad placeholder row
 * placed in each freshly loaded first page. Requests go through IconsViewModel.loadData, and
 * results come back through the iconList flow, where IconListCollector fills or appends adapter
 * rows and then settles the loading, refresh and load-more states. When hosted by MainActivity, a
 * scroll listener hides or shows the VIP banner as the list scrolls, and ScrollListenerRemover
 * detaches it once the banner's close event emits true. Subscription changes, and resumes after
 * the first result, rebind rows so the ad slot redraws.
 */
package com.talsano.shortcut.app.icons.fragment

import ad.text.StringHolder
import analytics.EventTracker
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.icons.activity.CustomIconsActivity
import com.talsano.shortcut.app.icons.activity.IconDetailActivity
import com.talsano.shortcut.app.icons.adapter.IconsAdapter
import com.talsano.shortcut.app.icons.model.IconBean
import com.talsano.shortcut.app.icons.model.IconList
import com.talsano.shortcut.app.icons.viewmodel.IconsViewModel
import com.talsano.shortcut.app.vip.VipHomeBannerHelper
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.viewmodel.LoadingViewModel
import com.talsano.shortcut.databinding.FragmentIconsBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class IconsFragment : BaseFragment<FragmentIconsBinding>() {
    private val viewModel by viewModels<IconsViewModel>()
    val loadingViewModel by viewModels<LoadingViewModel>()
    private var layoutManager: LinearLayoutManager? = null
    val iconsAdapter by lazy {
        IconsAdapter()
    }
    /**
     * Stays true until the first emission reaches IconListCollector, so onResume skips rebinding
     * before any data has arrived.
     */
    var initData = true
    /**
     * Kept so ScrollListenerRemover can detach it; null when the host is not MainActivity or after
     * removal.
     */
    var scrollListener: RecyclerView.OnScrollListener? = null


    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentIconsBinding {
        return FragmentIconsBinding.inflate(inflater, container, false)
    }

    override fun initView(savedInstanceState: Bundle?) {
        initAdapter()

        // The loading and empty views are handed to loadingViewModel before showLoading runs, so
        // that call and later ones find them set.
        loadingViewModel.loadingIV = binding.loadingLayout.loadingIV
        loadingViewModel.hintIV = binding.emptyLayout.hintIV
        loadingViewModel.hintTitleTV = binding.emptyLayout.hintTitleTV

        binding.srLayout.setOnRefreshListener {
            requestRefresh()
        }
        loadingViewModel.showLoading()
        loadData(false)

        binding.slCustomIcons.setOnClickListener { openCustomIconsFromButton(it) }
        binding.slGo.setOnClickListener { openCustomIconsFromButton(it) }
    }

    override fun initObserves() {
        lifecycleScope.launch {
            // Every emission for the scope's lifetime is applied by IconListCollector; loadData
            // only triggers requests and never returns rows itself.
            viewModel.iconList.collect(IconListCollector(this@IconsFragment))
        }

        getSubscriptionState()
            .onEach {
                //vip状态发生切换时刷新广告
                if (it && iconsAdapter.data.isNotEmpty()) {
                    // Redraws the row where the collector puts the ad placeholder, index 4, or the
                    // last row when there are four rows or fewer (3 rows gives index 2); it acts
                    // only on true emissions.
                    iconsAdapter.notifyItemChanged(if (iconsAdapter.data.size > 4) 4 else iconsAdapter.data.size - 1)
                }
            }
            .launchIn(lifecycleScope)

        lifecycleScope.launch {
            VipHomeBannerHelper.closeEvent.collect(ScrollListenerRemover(this@IconsFragment))
        }
    }

    override fun onResume() {
        super.onResume()
        if (!initData) {
            refreshAd()
        }
    }


    /**
     * True only when the banner is not closed, load-more status is Complete and the loading
     * indicator is GONE; a null loadingIV gives false, since null never equals GONE.
     */
    fun needShowVipBanner(): Boolean {
        return if (!VipHomeBannerHelper.closed) {
            if (iconsAdapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.Complete) {
                loadingViewModel.loadingIV?.visibility == View.GONE
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun initAdapter() {
        layoutManager = LinearLayoutManager(context)
        binding.rvIcons.adapter = iconsAdapter
        binding.rvIcons.layoutManager = layoutManager

        iconsAdapter.loadMoreModule.setOnLoadMoreListener {
            requestLoadMore()
        }
        // Pages load automatically near the end of the list, but not when the first page does not
        // fill the screen.
        iconsAdapter.loadMoreModule.isAutoLoadMore = true
        iconsAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false

        iconsAdapter.setOnItemClickListener { adapter, view, position ->
            onItemClick(adapter, view, position)
        }

        if (activity is MainActivity) {
            scrollListener = object : RecyclerView.OnScrollListener() {
                // The banner view is looked up once, when the listener object is created.
                val rlVipBanner: RelativeLayout = (activity as MainActivity).binding.rlVipBanner

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (needShowVipBanner()) {
                        // Positive dy means scrolling toward the end of the list; the visible
                        // checks stop the animation from restarting on every scroll event.
                        if (dy > 0) {
                            //向下滚动
                            if (!VipHomeBannerHelper.visible) {
                                return
                            }
                            VipHomeBannerHelper.animateVisibility(rlVipBanner, false)
                        } else {
                            //向上滚动
                            if (VipHomeBannerHelper.visible) {
                                return
                            }
                            VipHomeBannerHelper.animateVisibility(rlVipBanner, true)
                        }
                    }
                }
            }
            scrollListener?.let {
                binding.rvIcons.addOnScrollListener(it)
            }
        }
    }

    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val activity = activity ?: return
        // Positions index adapter.data, which also holds StringHolder placeholders; only IconBean
        // rows log a click and open the detail screen.
        adapter.data[position].apply {
            when (this) {
                is IconBean -> {
                    val params = Bundle().apply {
                        putString("name", name)
                    }
                    EventTracker.logEvent("icon", "click", params)
                    val intent = Intent(activity, IconDetailActivity::class.java)
                    // The whole bean goes to IconDetailActivity under the key "icon", while only
                    // its name is logged.
                    intent.putExtra("icon", this)
                    activity.startActivity(intent)
                }
                else -> {}
            }
        }
    }

    private fun openCustomIconsFromButton(view: View) {
        startActivity(Intent(context, CustomIconsActivity::class.java))
        EventTracker.logEvent("diy_icon", "click")
    }

    companion object {
        /**
         * Lets code holding just a fragment reference trigger the same navigation and click event.
         */
        @JvmStatic
        fun openCustomIconsFromButton(fragment: IconsFragment, view: View) {
            fragment.openCustomIconsFromButton(view)
        }
    }

    private fun requestLoadMore() {
        loadData(true)
    }

    private fun requestRefresh() {
        loadData(false)
    }

    /**
     * Each call starts a new coroutine; the outcome reaches the adapter only through the iconList
     * flow.
     */
    private fun loadData(isLoadMore: Boolean) {
        lifecycleScope.launch {
            viewModel.loadData(isLoadMore)
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    private fun refreshAd() {
        // Rebinds every row, including the ad placeholder, after returning to the screen.
        iconsAdapter.notifyDataSetChanged()
    }

    class IconListCollector(
        private val fragment: IconsFragment
    ) : FlowCollector<IconList?> {
        /**
         * A load-more result appends its rows; an empty or null refresh keeps existing rows; any
         * other refresh replaces the whole list with an ad placeholder added. A null value takes
         * the empty branch.
         */
        override suspend fun emit(value: IconList?) {
            fragment.initData = false
            if (value?.isLoadMore == true) {
                value.list?.let {
                    fragment.iconsAdapter.addData(it)
                }
            } else if (value?.list.isNullOrEmpty()) {
                // The empty message shows only when the adapter holds no rows, so a failed refresh
                // leaves the current list visible.
                if (fragment.iconsAdapter.data.isNullOrEmpty()) {
                    fragment.loadingViewModel.showMsg()
                } else {
                    fragment.loadingViewModel.hideMsg()
                }

            } else {
                fragment.loadingViewModel.hideMsg()
                val list = ArrayList<Any>()
                value?.list?.let { _list ->
                    if (_list.isNotEmpty()) {
                        list.addAll(_list)
                        // the ad placeholder goes in at position 4, or at the end of shorter lists
                        if (list.size > 4) {
                            // With 10 icons the placeholder lands at index 4 and icons 4 to 9
                            // shift to 5 to 10, giving 11 rows; with exactly 4 icons it is
                            // appended, also at index 4.
                            list.add(4, StringHolder(null))
                        } else {
                            list.add(StringHolder(null))
                        }
                    }
                }
                // Replaces all rows; pages added later by load-more get no placeholder.
                fragment.iconsAdapter.setList(list)

            }
            fragment.binding.srLayout.isRefreshing = false
            fragment.lifecycleScope.launch {
                // State changes wait 200 ms after the rows are applied, so the loading view stays
                // visible briefly.
                delay(200L)
                fragment.loadingViewModel.hideLoading()
                // Sets the load-more status to Complete, which needShowVipBanner requires before
                // the banner can move.
                fragment.iconsAdapter.loadMoreModule.loadMoreComplete()
                fragment.activity?.apply {
                    // Any exception while reading the network state counts as no connection.
                    val info: NetworkInfo? = try {
                        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                    } catch (e: Exception) {
                        null
                    }
                    // Online, load-more stays on only when the result reports more pages; a null
                    // value or null flag turns it off.
                    if (info != null && info.isConnected) {
                        fragment.iconsAdapter.loadMoreModule.isEnableLoadMore = value?.hasLoadMore ?: false

                    } else {
                        // Offline or unknown, load-more is kept on so reaching the list end can
                        // send another request.
                        fragment.iconsAdapter.loadMoreModule.isEnableLoadMore = true
                    }
                }
            }
        }
    }

    class ScrollListenerRemover(
        private val fragment: IconsFragment
    ) : FlowCollector<Boolean> {

        /**
         * Only true emissions act, and clearing the field makes later emissions do nothing.
         */
        override suspend fun emit(value: Boolean) {
            val listener = fragment.scrollListener
            if (value && listener != null) {
                fragment.binding.rvIcons.removeOnScrollListener(listener)
                fragment.scrollListener = null
            }
        }

    }

}
