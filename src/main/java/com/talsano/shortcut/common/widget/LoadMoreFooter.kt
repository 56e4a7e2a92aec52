/*
 * Load-more footer for a BaseQuickAdapter-style list. It inflates a horizontal footer layout and
 * shows or hides only its progress bar according to the load status. The separate complete, end
 * and fail views are never provided, so the footer shows no text for those states.
 */
package com.talsano.shortcut.common.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.magicwidget.themepack.iconchanger.allfree.R

class LoadMoreFooter : BaseLoadMoreView() {
    /**
     * The progress bar from getLoadingView is visible only while Loading and is hidden in every other state.
     */
    override fun convert(holder: BaseViewHolder, position: Int, loadMoreStatus: LoadMoreStatus) {
        when (loadMoreStatus) {
            LoadMoreStatus.Complete -> {
                getLoadingView(holder).visibility = View.GONE
            }
            LoadMoreStatus.Loading -> {
                getLoadingView(holder).visibility = View.VISIBLE
            }
            LoadMoreStatus.Fail -> {
                getLoadingView(holder).visibility = View.GONE
            }
            LoadMoreStatus.End -> {
                getLoadingView(holder).visibility = View.GONE
            }
        }
    }

    /**
     * Expects the inflated footer layout to contain a view with id progress_bar.
     */
    override fun getLoadingView(baseViewHolder: BaseViewHolder): View {
        return baseViewHolder.getView<View>(R.id.progress_bar)
    }

    /**
     * Always throws. The other state views are never used by convert.
     */
    override fun getLoadComplete(baseViewHolder: BaseViewHolder): View {
        throw kotlin.NullPointerException()
    }

    /**
     * Like getLoadComplete, this throws rather than returning a view.
     */
    override fun getLoadEndView(baseViewHolder: BaseViewHolder): View {
        throw kotlin.NullPointerException()
    }

    /**
     * Also throws, so any code that asks for a fail view gets an exception.
     */
    override fun getLoadFailView(baseViewHolder: BaseViewHolder): View {
        throw kotlin.NullPointerException()
    }

    /**
     * Passes the parent for layout parameters but does not attach to it, since the adapter adds
     * the view itself.
     */
    override fun getRootView(viewGroup: ViewGroup): View {
        return LayoutInflater.from(viewGroup.context).inflate(
            com.magicwidget.themepack.iconchanger.allfree.R.layout.view_horizontal_load_more,
            viewGroup,
            false
        )
    }
}
