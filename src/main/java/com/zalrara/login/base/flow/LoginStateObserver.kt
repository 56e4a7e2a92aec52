package com.zalrara.login.base.flow

/**
 * Forwards each emitted (source, isLogin) pair to the callback.
 */
class LoginStateObserver(private val callback: (Pair<String, Boolean>) -> Unit) {


    /**
     * The pair arrives as (source, isLogin), matching LoginFlow.emitLoginState's order.
     */
    suspend operator fun invoke(source: Pair<String, Boolean>) {
        callback(source)
    }

}
