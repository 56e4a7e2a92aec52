/*
 * Loads pages of widgets from WidgetApi and publishes each page, or an empty bean on any error,
 * through the widgetsList shared flow. loadData tracks the page number, builds or reuses a cached
 * API service, and normalises null data into an empty list. For the photo category on the home
 * list, filterData removes photo widgets already in the local widget library; lists with no
 * category are shuffled.
 */
package com.talsano.widget.viewmodel

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.talsano.widget.api.WidgetApi
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.model.WidgetsListBean
import flow.FlowFactory
import network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.Random

class WidgetsListViewModel : ViewModel() {
    private val _widgetsList = FlowFactory.createSharedFlow<WidgetsListBean?>()
    val widgetsList = _widgetsList.asSharedFlow()
    /**
     * Shared across calls: incremented for load-more, reset to 1 otherwise, and rolled back on
     * failure.
     */
    var pageNum = 1

    suspend fun loadData(categories: String? = null, isLoadMore: Boolean = false, isHomeList: Boolean = false) {
        withContext(Dispatchers.IO) {
            if (isLoadMore) {
                pageNum ++
            } else {
                pageNum = 1
            }
            try {
                // Photo pages request 20 items; every other category requests 10.
                val pageSize = if ("photo" == categories) {
                    "20"
                } else {
                    "10"
                }
                // reuse a cached service instance, creating and caching one on first use
                val name = WidgetApi::class.java.name
                // A service is created once and stored in the shared cache by interface name;
                // creation errors are only printed.
                var service: Any? = ApiClient.serviceCache?.get(name)
                if (service == null) {
                    try {
                        service = ApiClient.retrofit?.create(WidgetApi::class.java)
                        if (service != null) {
                            ApiClient.serviceCache?.put(name, service)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // If no service could be created this cast throws, which the outer catch turns
                // into an empty emitted bean.
                val widgetApi = service as WidgetApi
                val widgetData = widgetApi.getWidgetList(categories, pageNum.toString(), pageSize)
                if (widgetData.data == null) {
                    widgetData.data = WidgetsListBean(isLoadMore, false, categories, ArrayList())
                } else {
                    if (widgetData.data?.list == null) {
                        widgetData.data?.list = mutableListOf<WidgetInfo>()
                    }
                }
                widgetData.data?.isLoadMore = isLoadMore
                // A page with any items reports more to load, so only an empty page stops paging.
                // This is computed before filtering, so a page emptied by filterData still reports
                // more.
                widgetData.data?.hasLoadMore = (widgetData.data?.list?.size ?: 0) != 0
                val tmpList = widgetData.data?.list ?: mutableListOf()
                // Removes, in place, photo widgets the user already has locally, but only for the
                // home photo list.
                if ("photo" == categories && isHomeList) {
                    filterData(tmpList as? MutableList<WidgetInfo>)
                }
                // An uncategorised list with two or more items gets a new order on each load.
                if (tmpList.size > 1 && categories.isNullOrBlank()) {
                    Collections.shuffle(tmpList, Random(SystemClock.uptimeMillis()))
                }
                _widgetsList.emit(widgetData.data)
            } catch (e: Exception) {
                // Undoes the increment, so a failed load-more from page 2 to 3 leaves pageNum at 2
                // for the retry; page 1 stays at 1.
                if (pageNum > 1) {
                    pageNum--
                }
                _widgetsList.emit(WidgetsListBean(isLoadMore, false, categories, ArrayList()))
            }
        }
    }

    /** check photo widgets, if in list, remove   */
    fun filterData(widgets: MutableList<WidgetInfo>?): Boolean {
        // Returns false for a null or empty list, or when the library holds no photo widgets;
        // otherwise returns true when at least one item was removed.
        widgets?.let {
            if (widgets.isEmpty()) {
                return@filterData false
            }
            val localWidgets = WidgetManager.getWidgetLibrary()
            val tmpWidgets = mutableListOf<WidgetInfo>()
            // The library is indexed by WidgetSize ordinal, so photo widgets from all three sizes
            // are gathered.
            addPhotoWidgetInfo(tmpWidgets, localWidgets[WidgetSize.SMALL.ordinal])
            addPhotoWidgetInfo(tmpWidgets, localWidgets[WidgetSize.MEDIUM.ordinal])
            addPhotoWidgetInfo(tmpWidgets, localWidgets[WidgetSize.LARGE.ordinal])
            if (tmpWidgets.isEmpty()) {
                return@filterData false
            }
            var hasFound = false
            val it = widgets.listIterator()
            while (it.hasNext()) {
                val widgetInfo = it.next()
                var found = false
                for (info in tmpWidgets) {
                    // Matching uses WidgetInfo equality, not identity.
                    if (widgetInfo == info) {
                        found = true
                    }
                }
                if (found) {
                    try {
                        it.remove()
                    } catch (e: Exception) {
                    }
                    hasFound = true
                }
            }
            return@filterData hasFound
        }
        return false
    }

    /**
     * A null source adds nothing.
     */
    private fun addPhotoWidgetInfo(target: MutableList<WidgetInfo>, source: List<WidgetInfo>?) {
        source?.forEach { widgetInfo ->
            if ("photo" == widgetInfo.category) {
                target.add(widgetInfo)
            }
        }
    }

}
