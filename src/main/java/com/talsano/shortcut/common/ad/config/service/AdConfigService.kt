package com.talsano.shortcut.common.ad.config.service

import com.talsano.shortcut.common.ad.config.model.AdConfigData
import com.zalrara.network.bean.Result
import io.reactivex.Observable
import retrofit2.http.GET

interface AdConfigService {
    /** The ad slots (units per slot, load levels, level timeouts) the server sets for the app. */
    @GET("ad/config")
    fun getAdConfig(): Observable<Result<AdConfigData>>
}
