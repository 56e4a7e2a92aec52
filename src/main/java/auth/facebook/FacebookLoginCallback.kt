package auth.facebook

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.zalrara.login.base.LoginLogger
import com.zalrara.login.base.flow.LoginFlow

/**
 * Facebook login's outcome as an "fb" token on LoginFlow: the access token on success, null when
 * the user cancelled or the login failed (observeFbLogin then reports a failed login).
 */
class FacebookLoginCallback : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        LoginLogger.log("fb login onSuccess")
        LoginFlow.instance?.emitToken("fb", result.accessToken.token)
    }

    override fun onCancel() {
        LoginLogger.log("fb login onCancel")
        LoginFlow.instance?.emitToken("fb", null)
    }

    override fun onError(error: FacebookException) {
        LoginLogger.log("fb login onError ${error.message}")
        LoginFlow.instance?.emitToken("fb", null)
    }
}
