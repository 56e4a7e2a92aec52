/*
 * Manages a load-more footer row placed after a quick adapter's headers, data and footers. Setting
 * the listener or the enable flag inserts or removes that row. autoLoadMore, called with a bound
 * position, fires the listener near the end of the list, and loadMoreToLoading fires it on demand.
 * Both set status to Loading before the listener runs. Callers report a finished page with
 * loadMoreComplete, which returns the row to Complete and may run the full-page check.
 */
package app.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import config.DefaultLoadMoreViews
import listener.OnLoadMoreListener
import loadmore.LoadMoreView

class LoadMoreHelper(val adapter: BaseQuickAdapter<*, *>) {
    var isAutoLoadMore = true
    var preLoadNumber = 1
    var listener: OnLoadMoreListener? = null
        set(value) {
            field = value
            isEnableLoadMore = true
        }
    var isEnableLoadMore = false
        set(value) {
            // Compares row presence before and after the change, so the adapter gets exactly one
            // insert, one remove, or nothing when presence is unchanged.
            val oldHasLoadMore = hasLoadMoreView()
            field = value
            val newHasLoadMore = hasLoadMoreView()
            if (oldHasLoadMore) {
                if (!newHasLoadMore) {
                    adapter.notifyItemRemoved(loadMoreViewPosition)
                }
            } else if (newHasLoadMore) {
                // A newly shown row always starts as Complete, so it can trigger the next auto
                // load.
                loadMoreStatus = LoadMoreStatus.Complete
                adapter.notifyItemInserted(loadMoreViewPosition)
            }
        }
    var loadMoreView: LoadMoreView = DefaultLoadMoreViews.loadMoreView
    var loadMoreStatus = LoadMoreStatus.Complete

    var isFirstEnable = true
    var isEnableLoadMoreIfNotFullPage = true

    fun hasLoadMoreView(): Boolean {
        return listener != null && isEnableLoadMore &&
                adapter.data.isNotEmpty()
    }

    val loadMoreViewPosition: Int
        get() {
            // Returns -1 while the empty view shows. Otherwise, 1 header, 10 items and 0 footers
            // put the row at position 11.
            if (adapter.hasEmptyView()) {
                return -1
            }
            return adapter.headerLayoutCount + adapter.data.size + adapter.footerLayoutCount
        }

    /**
     * Pauses auto loading and enables it again only once the list fills the screen.
     */
    fun checkDisableLoadMoreIfNotFullPage() {
        // Does nothing while isEnableLoadMoreIfNotFullPage is true, which is its default.
        // Otherwise it clears isFirstEnable, then 50 ms later checks the layout and sets the flag
        // back to true if the list is not fully visible.
        if (isEnableLoadMoreIfNotFullPage) {
            return
        }
        isFirstEnable = false
        val recyclerView = adapter.mRecyclerView ?: return
        val manager = recyclerView.layoutManager ?: return
        if (manager is LinearLayoutManager) {
            recyclerView.postDelayed({
                // Counts as full only when position 0 and position itemCount-1 are both completely
                // visible, for example 0 and 19 for 20 items.
                val isFull = manager.findLastCompletelyVisibleItemPosition() + 1 == adapter.itemCount &&
                        manager.findFirstCompletelyVisibleItemPosition() == 0
                if (!isFull) {
                    isFirstEnable = true
                }
            }, 50)
        } else if (manager is StaggeredGridLayoutManager) {
            recyclerView.postDelayed({
                val lastPos = IntArray(manager.spanCount)
                manager.findLastCompletelyVisibleItemPositions(lastPos)
                // Uses the largest last visible position across spans. With positions [7, 9] and
                // itemCount 10, pos is 10, which matches, so the flag stays false.
                val pos = getTheBiggestNumber(lastPos) + 1
                if (pos != adapter.itemCount) {
                    isFirstEnable = true
                }
            },  50)
        }
    }

    /**
     * Returns -1 for an empty array or when every entry is -1 or lower.
     */
    private fun getTheBiggestNumber(numbers: IntArray): Int {
        var biggest = -1
        if (numbers.isEmpty()) {
            return biggest
        }
        for (num in numbers) {
            if (num > biggest) {
                biggest = num
            }
        }
        return biggest
    }

    fun loadMoreComplete() {
        // Ignored when no row is shown, so callers may report completion unconditionally.
        if (!hasLoadMoreView()) {
            return
        }
        loadMoreStatus = LoadMoreStatus.Complete
        adapter.notifyItemChanged(loadMoreViewPosition)
        checkDisableLoadMoreIfNotFullPage()
    }

    fun loadMoreToLoading() {
        // Prevents a second load while one is running. Otherwise it marks Loading, redraws the row
        // and fires the listener.
        if (loadMoreStatus == LoadMoreStatus.Loading) {
            return
        }
        loadMoreStatus = LoadMoreStatus.Loading
        adapter.notifyItemChanged(loadMoreViewPosition)
        invokeLoadMoreListener()
    }

    fun autoLoadMore(position: Int) {
        if (!isAutoLoadMore) {
            return
        }
        if (!hasLoadMoreView()) {
            return
        }
        // Passes only within the last preLoadNumber positions. With itemCount 12 and preLoadNumber
        // 1, only position 11 or later continues.
        if (position < adapter.itemCount - preLoadNumber) {
            return
        }
        // Only Complete may start an auto load; Loading or any other status stops here.
        if (loadMoreStatus != LoadMoreStatus.Complete) {
            return
        }
        if (loadMoreStatus == LoadMoreStatus.Loading) {
            return
        }
        // Cleared by checkDisableLoadMoreIfNotFullPage, which blocks auto loading until the flag
        // is set true again.
        if (!isFirstEnable) {
            return
        }
        invokeLoadMoreListener()
    }

    fun invokeLoadMoreListener() {
        // Set before the callback, so later binds of the footer see Loading and return early in
        // autoLoadMore.
        loadMoreStatus = LoadMoreStatus.Loading
        val recyclerView = adapter.mRecyclerView
        if (recyclerView != null) {
            // Posting moves onLoadMore out of the current bind or layout pass. The listener is
            // read when the post runs, and without an attached RecyclerView it is called
            // synchronously.
            recyclerView.post {
                listener?.onLoadMore()
            }
        } else {
            listener?.onLoadMore()
        }
    }
}
