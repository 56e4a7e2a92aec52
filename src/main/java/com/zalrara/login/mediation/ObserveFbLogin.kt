/*
 * Signs in to Firebase with a Facebook access token through LoginManager2. A null or empty token
 * instead emits a failed "fb" login state on the shared LoginFlow, which is created under a lock
 * on first use.
 */
package com.zalrara.login.mediation

import android.text.TextUtils
import app.login2.LoginManager2
import com.google.firebase.auth.FacebookAuthProvider
import com.zalrara.login.base.flow.LoginFlow

suspend fun observeFbLogin(login: LoginManager2, token: String?) {
    if (TextUtils.isEmpty(token)) {
        // Lazily create the shared LoginFlow instance
        if (LoginFlow.instance == null) {
            synchronized(LoginFlow::class.java) {
                if (LoginFlow.instance == null) {
                    LoginFlow.instance = LoginFlow()
                }
            }
        }
        LoginFlow.instance?.emitLoginState(false, "fb")
    } else {
        // The `!!` cannot throw here, because TextUtils.isEmpty treats null as empty.
        val credential = FacebookAuthProvider.getCredential(token!!)
        LoginManager2.signIn(login, credential, "fb")
    }
}
