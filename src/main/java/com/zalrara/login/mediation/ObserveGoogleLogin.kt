/*
 * Signs in to Firebase with a Google ID token through LoginManager2. A null or empty token instead
 * emits a failed "google" login state on the shared LoginFlow, which is created under a lock if it
 * is missing.
 */
package com.zalrara.login.mediation

import android.text.TextUtils
import app.login2.LoginManager2
import com.google.firebase.auth.GoogleAuthProvider
import com.zalrara.login.base.flow.LoginFlow

suspend fun observeGoogleLogin(login: LoginManager2, token: String?) {
    if (TextUtils.isEmpty(token)) {
        // Lazily create the shared LoginFlow instance
        if (LoginFlow.instance == null) {
            synchronized(LoginFlow::class.java) {
                if (LoginFlow.instance == null) {
                    LoginFlow.instance = LoginFlow()
                }
            }
        }
        LoginFlow.instance?.emitLoginState(false, "google")
    } else {
        // The second argument is the access token; only the ID token is supplied.
        val credential = GoogleAuthProvider.getCredential(token, null)
        LoginManager2.signIn(login, credential, "google")
    }
}
