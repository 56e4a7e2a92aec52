package auth.facebook

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.util.ListUtils
import auth.login.LoginHandler
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.lzf.easyfloat.utils.b_2
import kotlin.jvm.internal.t_2

class FacebookLoginPlugin : LoginHandler("fb") {
    var callbackManager : CallbackManager? = null

    val facebookCallback = t_2()

    /**
     * This handler is one-shot. The manager is unregistered and cleared even when forwarding
     * throws, so later results are ignored until the next login starts.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.also { calls ->
            try {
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
            // A callback manager exists only for an activity or fragment context with an
            // initialized SDK. Any other context does nothing.
            if ((context is AppCompatActivity || context is Fragment) && FacebookSdk.isInitialized()) {
                callbackManager = CallbackManager.Factory.create()
                LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
                b_2.a("fb login start")

            }
            if (context is AppCompatActivity) {
                // Only the public_profile read permission is requested.
                LoginManager.getInstance().logInWithReadPermissions(context, ListUtils.listOf("public_profile"))
            } else if (context is Fragment) {
                LoginManager.getInstance().logInWithReadPermissions(context, ListUtils.listOf("public_profile"))
            }
        } catch (e: Exception) {

        }
    }
}
