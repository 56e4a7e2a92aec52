/*
 * Wraps a quick adapter for drag and swipe by building an ItemTouchHelper around a callback that
 * receives this helper, and maps holder positions to data indices.
 */
package app.adapter

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.dragswipe.DragAndSwipeCallback

class DragSwipeHelper(val adapter: BaseQuickAdapter<*, *>) {
    var touchHelper: ItemTouchHelper = ItemTouchHelper(DragAndSwipeCallback(this))

    /**
     * Subtracts header rows: with 2 headers, adapter position 5 gives data index 3, and a header
     * gives a negative index that checkPositionValid rejects.
     */
    fun getViewHolderPosition(holder: RecyclerView.ViewHolder): Int =
        holder.adapterPosition - adapter.headerLayoutCount

    fun checkPositionValid(position: Int): Boolean =
        position in adapter.data.indices
}
