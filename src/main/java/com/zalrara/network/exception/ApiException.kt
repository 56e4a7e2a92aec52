/*
 * Wraps a throwable with a numeric code and an optional display message.
 */
package com.zalrara.network.exception

class ApiException(val throwable: Throwable, val code: Int) : Exception(throwable) {
    var displayMessage: String? = null
}
