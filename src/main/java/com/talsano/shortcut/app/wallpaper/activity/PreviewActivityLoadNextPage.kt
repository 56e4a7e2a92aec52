/*
 * Locks scrolling, moves the pager forward one page, stays on the current page if that throws,
 * then requests the next page of data.
 */
package com.talsano.shortcut.app.wallpaper.activity

internal suspend fun PreviewActivity.loadNextPage() {
    canScroll(false)
    try {
        binding.themeViewPager.currentItem = binding.themeViewPager.currentItem + 1
    } catch (e: Exception) {
        binding.themeViewPager.setCurrentItem(binding.themeViewPager.currentItem, false)
    }
    themeViewModel.loadData(true, category)
}
