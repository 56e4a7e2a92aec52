package com.zalrara.login.base.flow

/**
 * Forwards each emitted Facebook token to the callback.
 */
class FbLoginObserver(private val callback: (String) -> Unit) {

    /**
     * Operator form allows observer(value); the callback runs synchronously in the calling
     * coroutine.
     */
    suspend operator fun invoke(value: String) {
        callback(value)
    }
}
