/*
 * Broadcasts login state and Google or Facebook tokens to collectors through shared flows on one
 * lazily created instance. Each emit method launches a coroutine on the main dispatcher, so
 * callers never suspend. The flows use default settings with no replay, so values emitted while
 * nothing collects are lost.
 */
package com.zalrara.login.base.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class LoginFlow {
    companion object {
        /**
         * The first read creates a LoginFlow, and later reads return that same one.
         */
        var instance: LoginFlow? = null
            get() {
                if (field == null) {
                    field = LoginFlow()
                }
                return field
            }
    }

    /**
     * SupervisorJob keeps one failed emit from cancelling the other launched coroutines.
     */
    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val loginStateFlow = MutableSharedFlow<Pair<String, Boolean>>()
    val googleTokenFlow = MutableSharedFlow<String?>()
    val fbTokenFlow = MutableSharedFlow<String?>()

    /**
     * 触发登录状态流变化
     *
     * @param isLogin
     * @param loginSource
     */
    fun emitLoginState(isLogin: Boolean, loginSource: String?) {
        coroutineScope.launch {
            // A null source becomes an empty string, so collectors always get a non-null pair.
            loginStateFlow.emit(Pair(loginSource.orEmpty(), isLogin))
        }
    }

    /**
     * 触发登录token变化
     *
     * @param token
     * */
    fun emitToken(loginSource: String, token: String?) {
        coroutineScope.launch {
            // Any other source matches no branch, so its token is dropped.
            when (loginSource) {
                "google" -> googleTokenFlow.emit(token)
                "fb" -> fbTokenFlow.emit(token)
            }
        }
    }


}
