/*
 * Holds billing settings: a debug flag fixed by the constructor, defaulting to false, and three
 * lateinit values that must be assigned before any of them is read.
 */
package com.xm.play.billing

import android.app.Application

import kotlinx.coroutines.CoroutineScope

/**
 * 商品配置
 */
class BillingConfig {
    lateinit var publicKey: String

    lateinit var application: Application

    lateinit var defaultScope: CoroutineScope

    val isDebug: Boolean

    constructor() : this(false)
    constructor(isDebug: Boolean) {
        this.isDebug = isDebug
    }


    override fun toString(): String {
        return "BillingConfig(" +
                "isDebug=$isDebug, " +
                "publicKey='$publicKey', " +
                "application=$application, " +
                "defaultScope=$defaultScope" +
                ")"
    }

    /**
     * Equality and hash use only isDebug, so configs that differ in key, application or scope
     * compare equal and share a hash of 0 or 1.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BillingConfig) return false

        if (isDebug != other.isDebug) return false

        return true
    }

    override fun hashCode(): Int {
        return if (isDebug) 1 else 0
    }


}
