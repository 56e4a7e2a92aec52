package com.zalrara.network.bean

/**
 * Envelope of every reply of the app's backend: errorCode 0 means success, and data is the payload
 * (null when the server sends none). Callers may replace data, e.g. with an empty page.
 */
class Result<T>(var errorCode: Int = 0, var data: T? = null)
