package com.talsano.shortcut.app.wallpaper.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.adapter.ThemesScrollAdapter
import com.talsano.shortcut.app.themes.fragment.ThemeListFragment
import com.talsano.shortcut.app.themes.model.PreviewBean
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.themes.model.ThemeBean
import com.talsano.shortcut.app.themes.viewmodel.ThemesViewModel
import com.talsano.shortcut.app.wallpaper.viewmodel.PreviewViewModel
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.widget.ScanningRoundView
import com.talsano.shortcut.databinding.ActivityPreviewBinding
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Prefs key: the swipe guide is shown until the user dismisses it once. */
const val SHOW_GUIDE = "show_guide"

/**
 * Pager of the themes of one grid, opened on the tapped theme. Both ends hold a wrap-around copy
 * (see applyThemeBean), so swiping past the last theme starts over, or loads the next page of the
 * category while the server has more. "Get theme" caches the theme's icons (and video), then opens
 * ThemeDetailActivity; the flag button blocks the theme for this user through the backend.
 */
class PreviewActivity : BaseActivity<ActivityPreviewBinding>() {

    companion object {
        /** Extra: index of the opened theme in the pager (the grid index, shifted by its head copy). */
        const val POSITION = "position"

        /** The grid's themes; it replays, since the grid emits it before this screen starts. */
        val _themeBean = MutableSharedFlow<ThemeBean>(replay = 1)

        /** The last theme blocked here; the grids remove it. */
        val _blockTheme = MutableStateFlow<Theme?>(null)
    }

    val adapter: ThemesScrollAdapter by lazy(PreviewAdapterProvider)

    val viewModel: PreviewViewModel by ViewModelLazy(
        PreviewViewModel::class,
        PreviewActivityStoreProvider(this),
        PreviewActivityFactoryProvider(this),
        ViewModelExtrasA(null, this),
    )

    val themeViewModel: ThemesViewModel by ViewModelLazy(
        ThemesViewModel::class,
        ViewModelStoreA(this),
        ViewModelFactoryA(this),
        ViewModelExtrasB(null, this),
    )

    var themeBean: ThemeBean? = null

    /** The page to open on once the themes arrive; -1 afterwards. */
    var selectPosition: Int = -1

    var currentData: PreviewBean? = null

    var category: String = "New"

    /** The "Get theme" button of the current page. */
    var tvGetTheme: TextView? = null

    private var loadMoreEnabled = false

    /** The tail page that asked for the next page, or -1. */
    private var loadMoreFrom = -1

    private var pageCallbackRegistered = false

    override fun getViewBinding(): ActivityPreviewBinding =
        ActivityPreviewBinding.inflate(layoutInflater)

    override fun isAlphaStatus(): Boolean = true

    override fun initView(savedInstanceState: Bundle?) {
        selectPosition = intent.getIntExtra(POSITION, 1)
        category = intent.getStringExtra(ThemeListFragment.THEME_CATEGORY) ?: "New"

        binding.themeViewPager.adapter = adapter
        adapter.addChildClickViewIds(R.id.tvGetTheme)
        adapter.setOnItemChildClickListener { _, _, position ->
            if (position == binding.themeViewPager.currentItem) getCurrentTheme()
        }
        binding.ivBack.setOnClickListener { finish() }
        binding.ivBlock.setOnClickListener {
            val theme = currentData?.theme ?: return@setOnClickListener
            lifecycleScope.launch { blockTheme(theme) }
        }
        binding.tvDesigner.setOnClickListener {
            val link = currentData?.theme?.designer?.designerDownload
            if (!link.isNullOrBlank()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } catch (_: Exception) {
                }
            }
        }
        binding.flGuide.setOnClickListener {
            binding.flGuide.visibility = View.GONE
            PrefsUtils.putBoolean(SHOW_GUIDE, false)
        }
    }

    override fun initObserves() {
        lifecycleScope.launch { _themeBean.collect(ThemeBeanCollector(this@PreviewActivity)) }
        lifecycleScope.launch { themeViewModel.themeList.collect(ThemeBeanCollector(this@PreviewActivity)) }
        lifecycleScope.launch { viewModel.downloading.collect(DownloadProgressCollector(this@PreviewActivity)) }
        lifecycleScope.launch { viewModel.downloadFinished.collect(ThemeDetailCollector(this@PreviewActivity)) }
        lifecycleScope.launch {
            _blockTheme.collect { blocked ->
                // The blocked theme leaves the grid too, so the pager closes on it.
                if (blocked != null && blocked.id == currentData?.theme?.id) finish()
            }
        }
    }

    /** Shows [themeBean]: the grid's list, or (loadMore) the next page of the category. */
    fun setData(themeBean: ThemeBean?, loadMore: Boolean) {
        lifecycleScope.launch {
            if (!loadMore) {
                // This view model starts where the grid's paging stopped (pages of 20).
                themeViewModel.pageNum = (((themeBean?.list?.size ?: 0) + 19) / 20).coerceAtLeast(1)
            }
            applyThemeBean(themeBean, loadMore)
            if (loadMore && loadMoreFrom >= 0) {
                val position = loadMoreFrom
                loadMoreFrom = -1
                // The tail copy's slot now holds the first theme of the new page.
                adapter.notifyItemChanged(position)
                binding.themeViewPager.setCurrentItem(position, false)
                onThemeSelected(position)
            }
        }
    }

    /** From [position] on, the tail page may ask for the next page while the server has more. */
    fun enableLoadMore(position: Int) {
        loadMoreEnabled = position >= 0
    }

    fun canScroll(enable: Boolean) {
        binding.themeViewPager.isUserInputEnabled = enable
    }

    fun registerOnPageChangeCallback() {
        if (pageCallbackRegistered) return
        pageCallbackRegistered = true
        binding.themeViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                onThemeSelected(position)
            }
        })
    }

    private fun onThemeSelected(position: Int) {
        val size = adapter.data.size
        if (size > 1 && position == 0) {
            // Head copy of the last theme: jump to the real one.
            binding.themeViewPager.post { binding.themeViewPager.setCurrentItem(size - 2, false) }
            return
        }
        if (size > 1 && position == size - 1) {
            if (loadMoreEnabled && themeBean?.hasLoadMore == true) {
                if (loadMoreFrom < 0) {
                    loadMoreFrom = position
                    lifecycleScope.launch { loadNextPage() }
                }
            } else {
                // Tail copy of the first theme: jump to the real one.
                binding.themeViewPager.post { binding.themeViewPager.setCurrentItem(1, false) }
            }
            return
        }
        currentData = adapter.getItemOrNull(position)
        refreshScanningRoundView(position, true)
        refreshDesignerEntry()
    }

    /** Runs the scanning light on [position]'s page (when [start]) and stops it elsewhere. */
    fun refreshScanningRoundView(position: Int, start: Boolean) {
        val recyclerView = binding.themeViewPager.getChildAt(0) as? RecyclerView ?: return
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val childPosition = recyclerView.getChildAdapterPosition(child)
            val scanning = child.findViewById<ScanningRoundView>(R.id.srView)
            if (childPosition == position) {
                tvGetTheme = child.findViewById(R.id.tvGetTheme)
                if (start && currentData?.cache != true) scanning?.startScanning() else scanning?.stopScanning()
            } else {
                scanning?.stopScanning()
            }
        }
    }

    fun refreshDesignerEntry() {
        val name = currentData?.theme?.designer?.designerName
        if (name.isNullOrBlank()) {
            binding.tvDesigner.visibility = View.GONE
        } else {
            binding.tvDesigner.text = getString(R.string.theme_designer, name)
            binding.tvDesigner.visibility = View.VISIBLE
        }
    }

    fun showGuide() {
        binding.flGuide.visibility = View.VISIBLE
    }

    /** Opens the detail when the theme's files are cached; otherwise caches them first. */
    private fun getCurrentTheme() {
        val item = currentData ?: return
        if (item.cache) {
            ThemeDetailActivity.launch(this, item.theme)
        } else {
            canScroll(false)
            viewModel.preloadIcons(this, item)
        }
    }
}
