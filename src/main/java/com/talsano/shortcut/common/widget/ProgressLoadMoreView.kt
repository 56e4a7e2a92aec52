package com.talsano.shortcut.common.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import loadmore.b_2
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.R

class ProgressLoadMoreView : b_2() {
    override fun f(parent: ViewGroup): View {
        // With attachToRoot false, parent only supplies layout params and the view is returned
        // unattached.
        return LayoutInflater.from(parent.context)
            .inflate(com.magicwidget.themepack.iconchanger.allfree.R.layout.view_load_more, parent, false)
    }

    override fun e(holder: BaseViewHolder): View {
        return holder.getView(R.id.progress_bar)
    }

    // Only the progress view exists in this layout; the other state views are never provided.
    override fun b(holder: BaseViewHolder): View {
        return null!!
    }

    override fun c(holder: BaseViewHolder): View {
        return null!!
    }

    override fun d(holder: BaseViewHolder): View {
        return null!!
    }

    /**
     * Only Loading shows the spinner. Complete, End and Fail all hide it with GONE, so the footer
     * takes no space. Any other status leaves visibility as it was.
     */
    override fun a(holder: BaseViewHolder, loadMoreStatus: LoadMoreStatus) {
        when (loadMoreStatus) {
            LoadMoreStatus.Loading -> {
                e(holder).visibility = View.VISIBLE
            }
            LoadMoreStatus.Complete -> {
                e(holder).visibility = View.GONE
            }
            LoadMoreStatus.End -> {
                e(holder).visibility = View.GONE
            }
            LoadMoreStatus.Fail -> {
                e(holder).visibility = View.GONE
            }
            else -> {
            }
        }
    }
}
