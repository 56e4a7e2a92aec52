package com.talsano.shortcut.common.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import loadmore.b_2
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.R

class LoadMoreFooter : b_2() {
    /**
     * The progress bar from e is visible only while Loading and is hidden in every other state.
     */
    override fun a(holder: BaseViewHolder, loadMoreStatus: LoadMoreStatus) {
        when (loadMoreStatus) {
            LoadMoreStatus.Complete -> {
                e(holder).visibility = View.GONE
            }
            LoadMoreStatus.Loading -> {
                e(holder).visibility = View.VISIBLE
            }
            LoadMoreStatus.Fail -> {
                e(holder).visibility = View.GONE
            }
            LoadMoreStatus.End -> {
                e(holder).visibility = View.GONE
            }
        }
    }

    override fun e(baseViewHolder: BaseViewHolder): View {
        return baseViewHolder.getView<View>(R.id.progress_bar)
    }

    /**
     * Always throws. b, c and d are never used by a.
     */
    override fun b(baseViewHolder: BaseViewHolder): View {
        throw kotlin.NullPointerException()
    }

    override fun c(baseViewHolder: BaseViewHolder): View {
        throw kotlin.NullPointerException()
    }

    override fun d(baseViewHolder: BaseViewHolder): View {
        throw kotlin.NullPointerException()
    }

    /**
     * Inflated without attaching, so the parent's layout params still apply.
     */
    override fun f(viewGroup: ViewGroup): View {
        return LayoutInflater.from(viewGroup.context).inflate(
            com.magicwidget.themepack.iconchanger.allfree.R.layout.view_horizontal_load_more,
            viewGroup,
            false
        )
    }
}
