/*
 * Supplies the load-more footer row for a BaseQuickAdapter list, using only a progress bar. The
 * row is inflated from view_load_more. When convert is given the current LoadMoreStatus, it shows
 * the bar while loading and hides it for every finished or failed state.
 */
package com.talsano.shortcut.common.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.magicwidget.themepack.iconchanger.allfree.R

class ProgressLoadMoreView : BaseLoadMoreView() {
    override fun getRootView(parent: ViewGroup): View {
        // attachToRoot is false so the list attaches the row itself; parent only supplies the
        // layout params.
        return LayoutInflater.from(parent.context)
            .inflate(com.magicwidget.themepack.iconchanger.allfree.R.layout.view_load_more, parent, false)
    }

    override fun getLoadingView(holder: BaseViewHolder): View {
        return holder.getView(R.id.progress_bar)
    }

    // Only the progress view exists in this layout; the other state views are never provided.
    override fun getLoadComplete(holder: BaseViewHolder): View {
        return null!!
    }

    override fun getLoadEndView(holder: BaseViewHolder): View {
        return null!!
    }

    override fun getLoadFailView(holder: BaseViewHolder): View {
        return null!!
    }

    override fun convert(holder: BaseViewHolder, position: Int, loadMoreStatus: LoadMoreStatus) {
        // Complete, End and Fail all hide the bar, so the footer is blank outside loading; any
        // other status leaves the last visibility unchanged.
        when (loadMoreStatus) {
            LoadMoreStatus.Loading -> {
                getLoadingView(holder).visibility = View.VISIBLE
            }
            LoadMoreStatus.Complete -> {
                getLoadingView(holder).visibility = View.GONE
            }
            LoadMoreStatus.End -> {
                getLoadingView(holder).visibility = View.GONE
            }
            LoadMoreStatus.Fail -> {
                getLoadingView(holder).visibility = View.GONE
            }
            else -> {
            }
        }
    }
}
