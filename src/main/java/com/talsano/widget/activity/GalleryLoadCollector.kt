/*
 * Handles each gallery result emitted by a flow, updating the activity's gallery preview and its
 * dialog list. A load-more page is appended to the dialog adapter. A first page either hides the
 * gallery views when empty, or shows them, appends the items to galleryList and puts at most five
 * into the preview adapter. Afterwards it ends the dialog's loading state and decides whether
 * further loading is enabled from connectivity and hasLoadMore.
 */
package com.talsano.widget.activity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import com.talsano.widget.model.WidgetsListBean
import kotlinx.coroutines.flow.FlowCollector

internal class GalleryLoadCollector(
    private val activity: EditWidgetActivity
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A non-null value of another type throws here; a null value is handled as an empty first
        // page and hides the gallery.
        val data = value as WidgetsListBean?
        val isLoadMore = data?.isLoadMore == true
        if (isLoadMore) {
            val list = data?.list
            if (list != null) activity.galleryDialogAdapter?.addData(list)
        } else {
            val empty = data?.list.isNullOrEmpty()
            if (empty) {
                activity.binding.llGallery.visibility = View.GONE
                activity.binding.rvGallery.visibility = View.GONE
            } else {
                val list = data?.list
                if (list != null) {
                    activity.binding.llGallery.visibility = View.VISIBLE
                    activity.binding.rvGallery.visibility = View.VISIBLE
                    activity.galleryList.addAll(list)
                    val size = list.size
                    // For example, 8 items fill the preview with the first 5, while 3 items fill
                    // it with all 3.
                    if (size > 5) {
                        val subList = list.subList(0, 5)
                        activity.galleryAdapter.setList(subList)
                    } else {
                        val subList = list.subList(0, list.size)
                        activity.galleryAdapter.setList(subList)
                    }
                }
            }
        }
        activity.galleryDialogAdapter?.loadMoreModule?.loadMoreComplete()
        // Any failure while querying the connectivity service counts as offline
        val context: Context = activity
        var info: NetworkInfo? = null
        try {
            info = (context.getSystemService("connectivity") as ConnectivityManager).activeNetworkInfo
        } catch (e: Exception) {
        }
        val isNetworkConnected = info != null && info.isConnected
        if (isNetworkConnected) {
            // Online, load-more follows hasLoadMore and is off when the data or the flag is null.
            activity.galleryDialogAdapter?.loadMoreModule?.isEnableLoadMore = data?.hasLoadMore ?: false
        } else {
            // Offline, load-more is enabled whatever hasLoadMore says.
            activity.galleryDialogAdapter?.loadMoreModule?.isEnableLoadMore = true
        }
    }
}
