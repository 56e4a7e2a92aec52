/*
 * Signs the user in with Google and passes the resulting ID token to the shared LoginFlow.
 * startLogin reads client_id from extras and builds options that request an ID token for that
 * client plus the email. It then starts the sign-in screen from an activity or fragment under
 * request code 111. The result only comes back if the host passes its onActivityResult call here,
 * which then emits a token under "google", or null on failure.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import login.handler.LoginHandler
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.zalrara.login.base.flow.LoginFlow
import com.zalrara.login.base.LoginLogger

class GoogleLoginHandler(
    var extras: Bundle?
) : LoginHandler("google") {

    /**
     * Marks the sign-in launch so onActivityResult can pick out its own result; any other code is
     * ignored there.
     */
    val requestCode = 111

    // LoginFlow 单例，尚未创建时加锁创建
    private val flow: LoginFlow?
        get() {
            // Creates the LoginFlow instance on first use. The unlocked check skips the lock once
            // an instance exists, and the repeated check under the lock stops a caller that waited
            // from replacing one set meanwhile.
            if (LoginFlow.instance == null) {
                synchronized(LoginFlow::class.java) {
                    if (LoginFlow.instance == null) {
                        LoginFlow.instance = LoginFlow()
                    }
                }
            }
            return LoginFlow.instance
        }

    override fun startLogin(context: Any) {
        // With no client_id the call ends silently: nothing is logged and no token, not even null,
        // is emitted.
        val clientId = extras?.getString("client_id") ?: return

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()

        LoginLogger.log("google login start")

        when (context) {
            is AppCompatActivity -> {
                val client = GoogleSignIn.getClient(context, gso)
                val intent = client.signInIntent
                context.startActivityForResult(intent, requestCode)
                return
            }

            is Fragment -> {
                // A fragment not attached to a context cannot build the client, so the login is
                // dropped.
                val fragmentContext = context.context ?: return
                val intent = GoogleSignIn.getClient(fragmentContext, gso).signInIntent
                context.startActivityForResult(intent, requestCode)
                return
            }

            else -> return
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    val account = task.getResult(ApiException::class.java)
                    // idToken can still be null after a successful sign-in, and it is emitted as
                    // is.
                    val idToken = account.idToken
                    LoginLogger.log("google login onSuccess")
                    flow?.emitToken("google", idToken)
                } catch (e: ApiException) {
                    LoginLogger.log("google login onError ${e.message}")
                    flow?.emitToken("google", null)
                }
            } else {
                LoginLogger.log("google login onError")

                flow?.emitToken("google", null)
            }
        }
    }
}
