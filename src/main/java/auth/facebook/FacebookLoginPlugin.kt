/*
 * Runs a Facebook login for the "fb" handler. startLogin registers a new CallbackManager with the
 * shared LoginManager and requests public_profile from an activity or fragment. onActivityResult
 * hands the result to that manager, then unregisters it and drops it, so each manager serves one
 * login. An exception while starting emits a null "fb" token.
 */
package auth.facebook

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kotlin.collections.listOf
import login.handler.LoginHandler
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.zalrara.login.base.LoginLogger
import com.zalrara.login.base.flow.LoginFlow

class FacebookLoginPlugin : LoginHandler("fb") {
    var callbackManager : CallbackManager? = null

    val facebookCallback = FacebookLoginCallback()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.also { calls ->
            try {
                // Exceptions here are swallowed, but the finally block still unregisters and
                // clears the manager.
                calls.onActivityResult(requestCode, resultCode, data)
            } catch (e: Exception) {

            } finally {
                LoginManager.getInstance().unregisterCallback(calls)
                callbackManager = null
            }
        }
    }

    override fun startLogin(context: Any) {
        try {
            // With the SDK uninitialized no callback is registered, though the login call below
            // still runs; any other context type does nothing.
            if ((context is AppCompatActivity || context is Fragment) && FacebookSdk.isInitialized()) {
                callbackManager = CallbackManager.Factory.create()
                LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
                LoginLogger.log("fb login start")

            }
            if (context is AppCompatActivity) {
                LoginManager.getInstance().logInWithReadPermissions(context, listOf("public_profile"))
            } else if (context is Fragment) {
                LoginManager.getInstance().logInWithReadPermissions(context, listOf("public_profile"))
            }
        } catch (e: Exception) {
            // E.g. the SDK not initialized: reported as a failed login rather than leaving the caller waiting.
            LoginFlow.instance?.emitToken("fb", null)
        }
    }
}
