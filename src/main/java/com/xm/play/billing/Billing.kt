package com.xm.play.billing

import kotlin.LazyThreadSafetyMode

object Billing {

    //需要在 Application 进行修改
    var config = BillingConfig(false)

    /**
     * Config is read once, on first access; replacing it later never rebuilds this data source.
     * The public key alone is read from the current config at each signature check.
     */
    private val dataSource: BillingDataSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        BillingDataSource(
            config.application,
            config.defaultScope,
            { config.publicKey }
        )
    }

    /**
     * Every access returns the same repository instance.
     */
    val repository: BillingRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        BillingRepository(dataSource, config.defaultScope)
    }

}
