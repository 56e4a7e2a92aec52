/*
 * Loads pages of icons over the network and publishes each result, or an empty fallback, on a
 * shared flow. loadData first moves the pageNum counter. It then takes the IconApi service from
 * ApiClient's cache, or creates and caches it. Next it fills in a missing data object or list so
 * the list is never null, and emits the result. On failure it steps the page back and emits an
 * empty list. The flow has no replay, so only collectors already subscribed when loadData emits
 * receive the result.
 */
package com.talsano.shortcut.app.icons.viewmodel

import androidx.lifecycle.ViewModel
import com.talsano.shortcut.app.icons.api.IconApi
import com.talsano.shortcut.app.icons.model.IconList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import network.ApiClient

/**
 * 图标数据ViewModel
 * - 管理图标列表数据
 * - 处理分页加载逻辑
 * - 提供图标数据流
 */
class IconsViewModel : ViewModel() {

    // 状态流：用于通知图标列表更新
    private val _iconList = MutableSharedFlow<IconList?>()
    val iconList = _iconList.asSharedFlow()

    // 当前页码，从1开始
    var pageNum = 1

    /**
     * 加载图标数据
     * @param isLoadMore 是否为加载更多操作
     */
    suspend fun loadData(isLoadMore: Boolean = false) {
        // The page counter update, the request and the emit all run on the IO dispatcher, and the
        // caller stays suspended until the emit returns.
        withContext(Dispatchers.IO) {
            // 更新页码：刷新时重置为1，加载更多时页码递增
            if (isLoadMore) {
                pageNum++
            } else {
                pageNum = 1
            }
            try {
                // 调用网络接口获取数据（接口实例按类名缓存）
                val name = IconApi::class.java.name
                var service: Any? = ApiClient.serviceCache?.get(name)
                if (service == null) {
                    try {
                        service = ApiClient.retrofit?.create(IconApi::class.java)
                        if (service != null) {
                            ApiClient.serviceCache?.put(name, service)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A null service makes this cast throw, and the outer catch then emits the empty
                // fallback.
                val result = (service as IconApi).loadIcons(pageNum.toString(), "10")
                // 补全空数据，保证列表不为null
                if (result.data == null) {
                    result.data = IconList(isLoadMore, false, ArrayList())
                } else if (result.data?.list == null) {
                    result.data?.list = ArrayList()
                }
                result.data?.isLoadMore = isLoadMore
                // Paging continues only while a page returns items: a page of 10 items gives true,
                // and an empty page gives false.
                result.data?.hasLoadMore = (result.data?.list?.size ?: 0) != 0
                // 发送数据更新事件
                _iconList.emit(result.data)
            } catch (e: Exception) {
                // 异常处理：加载更多时恢复页码，显示错误结果
                e.printStackTrace()
                // This undoes the increment so a retry asks for the same page again. A refresh has
                // already set pageNum to 1, so it is left unchanged.
                if (pageNum > 1) {
                    pageNum--
                }
                _iconList.emit(IconList(isLoadMore, false, ArrayList()))
            }
        }
    }
}
