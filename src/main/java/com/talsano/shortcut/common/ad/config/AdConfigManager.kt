/*
 * Fetches the ad slot configuration over Retrofit and RxJava and reports it to an AdConfigCallback
 * on the main thread. getAdConfig gets or builds the service and maps the response to
 * AdConfigData. It runs the request on the IO scheduler. When slots are present, it saves them as
 * JSON to a file in a coroutine and passes the list to the caller.
 */
package com.talsano.shortcut.common.ad.config

import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.ad.config.model.AdConfigData
import com.talsano.shortcut.common.ad.config.service.AdConfigCallback
import com.talsano.shortcut.common.ad.config.service.AdConfigService
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.FileUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import network.ApiClient
import app.reactive.CallbackObserver

class AdConfigManager {
    companion object {
        /**
         * Single shared instance, created on first access; SYNCHRONIZED makes concurrent first
         * calls build only one.
         */
        val instance: AdConfigManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AdConfigManager()
        }
    }

    /**
     * 拉取广告配置
     */
    fun getAdConfig(callback: AdConfigCallback) {
        // Reuse the cached service, creating and caching it on first use
        val name = AdConfigService::class.java.name
        var service: Any? = ApiClient.serviceCache?.get(name)
        if (service == null) {
            try {
                service = ApiClient.retrofit?.create(AdConfigService::class.java)
                if (service != null) {
                    ApiClient.serviceCache?.put(name, service)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val adConfigService = service as AdConfigService
        // A response without data (or with an error code) counts as an empty config.
        val observable = adConfigService.getAdConfig().map { if (it.errorCode == 0) it.data ?: AdConfigData() else AdConfigData() }
        // The same IO scheduler is used for subscribing and unsubscribing, so both the request and
        // its disposal run off the main thread, while results come back on the main thread for the
        // callback.
        val scheduler = Schedulers.io()
        observable
                .unsubscribeOn(scheduler)
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CallbackObserver({
                    // A failed request reaches the caller as the error's string form.
                    callback.onError(it.toString())
                },{ data: AdConfigData? ->
                    if (data?.adSlotList.isNullOrEmpty()) {
                        callback.onError("no data")
                    } else {
                        try {
                            // The file write is launched, not awaited, so onSuccess below can run
                            // before sp_ad_config is written, and a write failure is only printed
                            // and never reaches the callback.
                            AppDispatchers.scope.launch {
                                val adSlotList = data?.adSlotList
                                if (adSlotList != null) {
                                    try {
                                        val jsonString = PrefsUtils.gson.toJson(adSlotList)
                                        FileUtils.writeTextToFile(ShortCutApplication.holder.application, "sp_ad_config", jsonString)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }
                        callback.onSuccess(data?.adSlotList!!)
                    }
                }))
    }
}
