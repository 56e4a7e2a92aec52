/*
 * Shows one theme category as a two-column grid, loaded through ThemesViewModel and shown through
 * ThemesAdapter. Results come back on viewModel.themeList and reach setData through
 * ThemeBeanCollector. setData appends load-more pages as they are, and rebuilds a first page with
 * setNewData, which may insert a ProductItem (New category only) and a full-width StringHolder
 * row. Tapping a theme publishes every loaded Theme to PreviewActivity._themeBean and opens
 * PreviewActivity. Tapping a product opens its store page. ThemeUpdateCollector also replaces
 * themesAdapter's list, so the adapter data is state shared between these classes.
 */
package com.talsano.shortcut.app.themes.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.themes.adapter.ThemesAdapter
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.model.ThemeBean
import com.talsano.shortcut.app.themes.product.ProductItem
import com.talsano.shortcut.app.themes.product.ProductItemHelper
import com.talsano.shortcut.app.themes.viewmodel.ThemesViewModel
import com.talsano.shortcut.app.vip.VipHomeBannerHelper
import com.talsano.shortcut.app.wallpaper.activity.PreviewActivity
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.viewmodel.LoadingViewModel
import com.talsano.shortcut.databinding.FragmentThemeListBinding
import ad.text.StringHolder
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import analytics.EventTracker

class ThemeListFragment : BaseFragment<FragmentThemeListBinding>() {

    /**
     * Holds a mix of Theme, ProductItem and StringHolder rows; ThemeUpdateCollector reads and
     * replaces this list, so it is not private.
     */
    val themesAdapter by lazy {
        ThemesAdapter()
    }
    /**
     * Set in onViewCreated from the arguments. loadData sends "New" when it is null, but isNew is
     * true only when the argument itself is "New".
     */
    private var category: String? = null
    private val viewModel: ThemesViewModel by viewModels()
    private val loadingViewModel by viewModels<LoadingViewModel>()
    private var layoutManager: GridLayoutManager? = null
    /**
     * Stays true until the first setData call, so onResume skips refreshAd before any data has
     * arrived.
     */
    private var initData = true
    /**
     * Created only when the host is MainActivity, and set back to null once
     * VipHomeBannerHelper.closeEvent removes it.
     */
    internal var scrollListener: RecyclerView.OnScrollListener? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentThemeListBinding.inflate(layoutInflater)

    companion object {
        const val THEME_CATEGORY = "theme_category"
        // The category may be null; it is stored under THEME_CATEGORY and read back in
        // onViewCreated.
        fun newInstance(category: String?): Fragment = ThemeListFragment().apply {
            arguments = Bundle().apply { putString(THEME_CATEGORY, category) }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshAd() {
        // Rebinds every row.
        themesAdapter.notifyDataSetChanged()
    }

    /**
     * Returns nothing itself: the page arrives later on viewModel.themeList and is handled by
     * setData. loadMore true asks for the next page, false for a fresh first page.
     */
    private fun loadData(loadMore: Boolean) {
        lifecycleScope.launch {
            viewModel.loadData(loadMore, category ?: "New")
        }
    }


    private fun itemClick(
        adapter: BaseQuickAdapter<*, *>,
        position: Int,
        fragmentActivity: FragmentActivity
    ) {
        // Rows of any other type, such as the StringHolder, do nothing when tapped.
        when (val obj = adapter.data[position]) {
            is Theme -> {
                val bundle = Bundle()
                bundle.putString("name", obj.name)
                // An extra home_live event is logged only when the first video URL is present and
                // not blank.
                if (!obj.videoUrl?.getOrNull(0).isNullOrBlank()) {
                    EventTracker.logEvent("home_live", "click", bundle)
                }
                EventTracker.logEvent("theme", "click", bundle)
                EventTracker.logEvent("theme", "display", bundle)


                let {
                    // Only Theme rows are sent, so the preview list has no product or holder rows;
                    // hasLoadMore carries the current load-more switch.
                    val themeList = adapter.data.filterIsInstance<Theme>()

                    lifecycleScope.launch {
                        PreviewActivity._themeBean.emit(
                            ThemeBean(
                                isLoadMore = false,
                                hasLoadMore = themesAdapter.loadMoreModule.isEnableLoadMore,
                                list = themeList
                            )
                        )
                    }
                }

                // Worked values: a tap at 6 with a ProductItem at index 3 sends 5, and sends 6
                // otherwise; a tap at 2 sends 3.
                val position = if (position > 3) {
                    try {
                        if (adapter.data[3] is ProductItem) position - 1 else position // here we have ProductItem, so we need minus 1
                    } catch (e: Exception) {
                        position
                    }
                } else {
                    position + 1
                }
                val intent = Intent(fragmentActivity, PreviewActivity::class.java)
                intent.putExtra(PreviewActivity.POSITION, position)
                intent.putExtra(THEME_CATEGORY, category)
                fragmentActivity.startActivity(intent)
            }

            is ProductItem -> {
                // Spaces become underscores, so "Photo Editor" gives the pref key and event name
                // "Photo_Editor".
                var name = obj.name
                try {
                    name = name.replace(" ", "_")
                } catch (e: Exception) {
                }
                PrefsUtils.putBoolean(name, true)
                EventTracker.logEvent(name, "click")

                SystemUtils.openPlayStore(
                    fragmentActivity,
                    "https://play.google.com/store/apps/details?id=${obj.packageName}&referrer=utm_source=${obj.referrer}"
                )
                // Rebuilds the list from the current Theme rows, so whether and where the product
                // appears is worked out again through ProductItemHelper.
                setNewData(all = themesAdapter.data)
            }
        }
    }

    internal fun isNew(): Boolean {
        return "New" == category
    }

    /**
     * Handles three cases: a load-more page, an empty first page, and a non-empty first page.
     */
    internal fun setData(themeBean: ThemeBean?) {
        initData = false
        // Load-more pages are appended without a ProductItem or StringHolder.
        if (themeBean?.isLoadMore == true) {
            themeBean.list?.let { themesAdapter.addData(it) }
        } else {
            // An empty first page shows the empty message only when nothing is on screen yet; rows
            // already shown are kept.
            if (themeBean?.list.isNullOrEmpty()) {
                if (themesAdapter.data.isEmpty())
                    loadingViewModel.showMsg()
                else
                    loadingViewModel.hideMsg()
            } else {
                loadingViewModel.hideMsg()
                setNewData(themeBean)
            }
        }
        // These run whatever the outcome, so the refresh spinner, loading view and load-more
        // footer never stay busy after a result.
        binding.srLayout.isRefreshing = false
        loadingViewModel.hideLoading()
        themesAdapter.loadMoreModule.loadMoreComplete()

        // With no activity attached, the load-more switch keeps its last value.
        activity?.let { context ->
            val networkInfo = try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            } catch (e: Exception) {
                null
            }
            // When connected, hasLoadMore decides, and a null bean turns load-more off; when
            // offline, load-more stays on.
            val isConnected = networkInfo != null && networkInfo.isConnected
            if (isConnected) {
                themesAdapter.loadMoreModule.isEnableLoadMore = themeBean?.hasLoadMore ?: false
            } else {
                themesAdapter.loadMoreModule.isEnableLoadMore = true
            }
        }

    }

    /**
     * Merges the themes from themeBean with the Theme rows from all. Old ProductItem and
     * StringHolder rows are filtered out of all here, so they are not duplicated when added again.
     */
    private fun setNewData(
        themeBean: ThemeBean? = null,
        all: List<*>? = null,
    ) {
        val itemList = ArrayList<Any>()
        if (!themeBean?.list.isNullOrEmpty()) {
            itemList.addAll(themeBean?.list ?: emptyList())
        }
        all?.filterIsInstance<Theme>()?.let {
            itemList.addAll(it)
        }
        // An empty result leaves the adapter untouched.
        if (itemList.isNotEmpty()) {
            val productItem = ProductItemHelper.productItem
            // Example, New with the product: ten themes give T0 T1 T2 P H T3 and onward. Another
            // category gives T0 T1 T2 T3 H T4. Three themes in New give T0 T1 T2 P H.
            if (itemList.size > 4) {
                if (isNew() && ProductItemHelper.isProductHidden(activity?.packageManager)) productItem?.let {
                    itemList.add(3, it)
                }

                itemList.add(4, StringHolder())
            } else {
                if (isNew() && ProductItemHelper.isProductHidden(activity?.packageManager)) productItem?.let {
                    itemList.add(it)
                }
                itemList.add(StringHolder())
            }

            themesAdapter.setList(itemList)
        }
    }


    override fun initView(savedInstanceState: Bundle?) {
        layoutManager = GridLayoutManager(context, 2)
        // StringHolder rows, and any position past the data such as the load-more footer, span
        // both columns; themes and products take one.
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position < themesAdapter.data.size) {
                    when (themesAdapter.data[position]) {
                        is StringHolder -> 2
                        else -> 1
                    }
                } else {
                    2
                }
            }

        }
        // Reaching the bottom requests the next page, but not while the first page is too short to
        // fill the screen.
        with(themesAdapter.loadMoreModule) {
            setOnLoadMoreListener { loadData(true) }
            isAutoLoadMore = true
            isEnableLoadMoreIfNotFullPage = false
        }

        binding.rvThemes.setHasFixedSize(true)
        binding.rvThemes.adapter = themesAdapter
        binding.rvThemes.layoutManager = layoutManager
        themesAdapter.setOnItemClickListener { adapter, view, position ->
            activity?.let { itemClick(adapter, position, it) }
        }

        // The banner view is read once, when the listener is built, so the listener is only set up
        // for a MainActivity host.
        if (activity is MainActivity) {
            scrollListener = object : RecyclerView.OnScrollListener() {
                val rlVipBanner =
                    (activity as MainActivity).binding.rlVipBanner

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Scrolling down hides the banner and scrolling up shows it. Each branch fires
                    // only when VipHomeBannerHelper.visible differs, so an animation is not
                    // restarted.
                    if (needShowVipBanner()) {
                        when {
                            dy > 0 && VipHomeBannerHelper.visible -> VipHomeBannerHelper.animateVisibility(
                                rlVipBanner,
                                false
                            )
                            dy <= 0 && !VipHomeBannerHelper.visible -> VipHomeBannerHelper.animateVisibility(
                                rlVipBanner,
                                true
                            )
                        }
                    }
                }
            }

            binding.rvThemes.addOnScrollListener(scrollListener as RecyclerView.OnScrollListener)
        }
    }

    override fun initObserves() {
        lifecycleScope.launch {
            viewModel.themeList.collect(ThemeBeanCollector(this@ThemeListFragment))
        }

        // When subscribed, the banner is hidden and the row at index 4 is redrawn, or the last row
        // when there are four rows or fewer. Every emission, true or false, rebuilds the list.
        getSubscriptionState().onEach {
            if (it) {
                (activity as? MainActivity)?.binding?.rlVipBanner?.visibility = View.GONE
                themesAdapter.notifyItemChanged(
                    if (themesAdapter.data.size <= 4)
                        themesAdapter.data.size - 1
                    else 4
                )
            }
            setNewData(all = themesAdapter.data)
        }.launchIn(lifecycleScope)

        lifecycleScope.launch {
            // Each Theme emitted here is removed from the grid by ThemeUpdateCollector.
            PreviewActivity._blockTheme.asStateFlow()
                .collect(ThemeUpdateCollector(this@ThemeListFragment))
        }

        lifecycleScope.launch {
            // A true closeEvent removes the scroll listener once; later events find it null.
            VipHomeBannerHelper.closeEvent.collect { value ->
                if (value) {
                    scrollListener?.let {
                        binding.rvThemes.removeOnScrollListener(it)
                        scrollListener = null
                    }
                }
            }
        }
    }

    /**
     * True only when the banner has not been closed, no load-more is running, and the loading view
     * is hidden.
     */
    fun needShowVipBanner(): Boolean {
        return !VipHomeBannerHelper.closed
                && themesAdapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.Complete
                && loadingViewModel.loadingIV?.visibility == View.GONE
    }

    override fun onResume() {
        super.onResume()
        if (!initData) {
            refreshAd()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Category and the loading views must be in place before showLoading and the first
        // loadData, which both use them.
        category = arguments?.getString(THEME_CATEGORY)
        loadingViewModel.loadingIV = binding.loadingLayout.loadingIV
        loadingViewModel.hintIV = binding.emptyLayout.hintIV
        loadingViewModel.hintTitleTV = binding.emptyLayout.hintTitleTV

        binding.srLayout.setOnRefreshListener { loadData(false) }

        loadingViewModel.showLoading()
        loadData(false)
    }

}
