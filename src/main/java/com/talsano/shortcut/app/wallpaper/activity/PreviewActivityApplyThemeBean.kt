/*
 * Turns a ThemeBean into preview entries and loads them into the pager's adapter, either replacing
 * the list or appending a page. The list keeps a copy of the last real item at the front and of
 * the first real item at the end, so each load rebuilds those copies around the real items. After
 * loading, it sets whether more pages may load, applies any pending selectPosition once, and
 * re-enables scrolling.
 */
package com.talsano.shortcut.app.wallpaper.activity

import android.content.Context
import android.net.ConnectivityManager
import com.talsano.shortcut.app.themes.model.PreviewBean
import com.talsano.shortcut.app.themes.model.ThemeBean
import com.talsano.shortcut.common.utils.PrefsUtils

internal suspend fun PreviewActivity.applyThemeBean(themeBean: ThemeBean?, loadMore: Boolean) {
    val themes = themeBean?.list ?: return
    this.themeBean = themeBean
    val previews = mutableListOf<PreviewBean>()
    collectPreviews(themes, previews)
    // Both ends hold wrap-around copies so the pager can loop
    if (loadMore) {
        if (previews.isNotEmpty()) {
            val cachedData = adapter.data
            val oldSize = cachedData.size
            // Example: [C,A,B,C,A] with new [D,E] drops the copies to get [A,B,C], appends to get
            // [A,B,C,D,E], then wraps to [E,A,B,C,D,E,A], so the size grows by exactly
            // previews.size.
            cachedData.removeAt(0)
            cachedData.removeAt(cachedData.size - 1)
            cachedData.addAll(previews)
            cachedData.add(cachedData[0])
            cachedData.add(0, cachedData[cachedData.size - 2])
            try {
                adapter.notifyItemChanged(0)
                adapter.notifyItemChanged(oldSize - 1)
                adapter.notifyItemRangeInserted(oldSize, previews.size)
                adapter.notifyItemChanged(binding.themeViewPager.currentItem + 1)
            } catch (e: Exception) {
            }
        }
    } else {
        if (previews.isEmpty()) return
        // Example: [A,B,C] becomes [A,B,C,A] and then [C,A,B,C,A], while a single item [A] becomes
        // [A,A,A].
        previews.add(previews[0])
        if (previews.size > 1) {
            previews.add(0, previews[previews.size - 2])
        }
        adapter.setList(previews)
    }
    adapter.loadMoreModule.loadMoreComplete()
    if (loadMore) {
        val networkInfo = try {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        } catch (e: Exception) {
            null
        }
        // When online, loading follows hasLoadMore; when offline or when the network lookup
        // throws, loading stays enabled.
        if (networkInfo?.isConnected == true) {
            adapter.loadMoreModule.isEnableLoadMore = themeBean.hasLoadMore
        } else {
            adapter.loadMoreModule.isEnableLoadMore = true
        }
    } else {
        adapter.loadMoreModule.isEnableLoadMore = true
    }
    if (selectPosition != -1) {
        enableLoadMore(selectPosition)
        binding.themeViewPager.setCurrentItem(selectPosition, false)
        binding.themeViewPager.post {
            refreshScanningRoundView(selectPosition, true)
        }
        try {
            currentData = adapter.getItem(selectPosition)
        } catch (e: Exception) {
        }
        refreshDesignerEntry()
        // Resetting it means the pending position is applied only on this one load.
        selectPosition = -1
        registerOnPageChangeCallback()
        if (PrefsUtils.getBoolean(SHOW_GUIDE, true)) {
            binding.themeViewPager.post {
                showGuide()
            }
        }
    }
    canScroll(true)
}
