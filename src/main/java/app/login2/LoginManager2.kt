/*
 * Firebase-backed account manager that routes logins through per-provider handlers. The first
 * onLoginResult registers the Google and Facebook handlers, and observeProviders starts collecting
 * their token flows in LoginFlow's coroutine scope, passing each token to observeGoogleLogin or
 * observeFbLogin. signIn exchanges a credential with FirebaseAuth and publishes the outcome
 * through LoginFlow.emitLoginState, which is also how failed logins are reported. The status
 * queries wrap FirebaseAuth in try/catch and return false or null when it throws.
 */
package app.login2

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.login.GoogleLoginHandler
import auth.facebook.FacebookLoginPlugin
import com.magicwidget.themepack.iconchanger.allfree.R
import android.os.Bundle
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.zalrara.login.base.flow.LoginFlow
import com.zalrara.login.mediation.observeFbLogin
import com.zalrara.login.mediation.observeGoogleLogin
import com.zalrara.login.base.LoginLogger
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import login.handler.LoginHandler

class LoginManager2 : AccountManager {
    companion object {
        var instance: AccountManager? = null  // 单例实例
            get() {
                // Created on first read, like LoginFlow.instance; callers' own creation stays harmless.
                if (field == null) field = LoginManager2()
                return field
            }
        /**
         * Emits one login state per call: the task's success, or false if the call throws before a
         * task exists, for example when credential is null and the !! throws.
         */
        fun signIn(loginManager2: LoginManager2, credential: AuthCredential?, type: String?) {
            try {
                FirebaseAuth.getInstance().signInWithCredential(credential!!)
                    .addOnCompleteListener { task ->
                        if (LoginFlow.instance === null) {
                            // Double-checked creation under the class lock, so concurrent
                            // callbacks end up sharing one LoginFlow.
                            synchronized(LoginFlow::class.java) {
                                if (LoginFlow.instance === null) {
                                    LoginFlow.instance = LoginFlow()
                                }
                            }
                        }
                        if (LoginFlow.instance !== null) {
                            LoginFlow.instance!!.emitLoginState(task.isSuccessful, type)
                        }
                    }
            } catch (e: Exception) {
                LoginLogger.log("firebaseAuth error " + e.message)
                if (LoginFlow.instance === null) {
                    synchronized(LoginFlow::class.java) {
                        if (LoginFlow.instance === null) {
                            LoginFlow.instance = LoginFlow()
                        }
                    }
                }
                if (LoginFlow.instance !== null) {
                    LoginFlow.instance!!.emitLoginState(false, type)
                }
            }
        }
    }

    /**
     * Null until observeProviders runs; a null entry in the list makes the !! in the loops below
     * throw.
     */
    private var providers: MutableList<LoginHandler?>? =
        null // 登录方式列表 providers 用于保存登录SDK、登录handler，集中处理login、logout、deleteAccount等
    /**
     * Provider names other than "google" and "fb" are stored for login and activity results but
     * get no token collector.
     */
    override fun observeProviders(list: MutableList<LoginHandler?>) {
        LoginLogger.enabled = false
        this.providers = list
        for (provider in list) {
            when (provider!!.provider) {
                "google" -> {
                    if (LoginFlow.instance === null) {
                        synchronized(LoginFlow::class.java) {
                            if (LoginFlow.instance === null) {
                                LoginFlow.instance = LoginFlow()
                            }
                        }
                    }
                    // Each token emitted on googleTokenFlow is passed to observeGoogleLogin with
                    // this manager, for as long as LoginFlow's scope is active.
                    if (LoginFlow.instance !== null) LoginFlow.instance!!
                        .googleTokenFlow.onEach { observeGoogleLogin(this, it) }
                        .launchIn(LoginFlow.instance!!.coroutineScope)
                }

                "fb" -> {
                    if (LoginFlow.instance === null) {
                        synchronized(LoginFlow::class.java) {
                            if (LoginFlow.instance === null) {
                                LoginFlow.instance = LoginFlow()
                            }
                        }
                    }
                    if (LoginFlow.instance !== null) LoginFlow.instance!!.fbTokenFlow.onEach(
                        { observeFbLogin(this, it) }
                    )
                        .launchIn(LoginFlow.instance!!.coroutineScope)
                }
            }
        }
    }

    /**
     * Signs out only when a current user exists; any FirebaseAuth exception is swallowed and
     * leaves the state unchanged.
     */
    override fun signOut2() {
        var hasCurrentUser = false
        try {
            hasCurrentUser = FirebaseAuth.getInstance().currentUser != null
        } catch (_: Exception) {
        }
        if (hasCurrentUser) {
            try {
                FirebaseAuth.getInstance().signOut()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every result goes to all providers, which decide for themselves whether it belongs to them;
     * before providers are set, results are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (providers != null) for (provider in providers!!) {
            provider!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onLoginResult(activity: Any, type: String?, extra: Bundle?) {
        // The sign-in handlers are registered on the first login: Google with the app's web client
        // id (read through the caller's context), and Facebook.
        if (providers == null) {
            // activity may be a Context or a Fragment; if it is neither, context is null and
            // client_id is stored as null.
            val context = activity as? Context ?: (activity as? Fragment)?.context
            val extras = Bundle().apply { putString("client_id", context?.getString(R.string.default_web_client_id)) }
            observeProviders(mutableListOf(GoogleLoginHandler(extras), FacebookLoginPlugin()))
        }
        // The first handler whose provider equals type starts the login and ends the call, e.g.
        // type "google" reaches the handler whose provider is "google".
        if (providers != null) for (provider in providers!!) {
            if (type == provider!!.provider) {
                provider.startLogin(activity)
                return
            }
        }
        // Reached when no handler matches, including a null type, and it reports a failed login
        // for that type.
        if (LoginFlow.instance === null) {
            synchronized(LoginFlow::class.java) {
                if (LoginFlow.instance === null) {
                    LoginFlow.instance = LoginFlow()
                }
            }
        }
        if (LoginFlow.instance !== null) {
            LoginFlow.instance!!.emitLoginState(false, type)
        }
    }

    /**
     * Returns false both when no user is signed in and when FirebaseAuth throws.
     */
    override fun isSignedIn(): Boolean {
        var hasCurrentUser = false
        try {
            hasCurrentUser = FirebaseAuth.getInstance().currentUser != null
        } catch (_: Exception) {
        }
        return hasCurrentUser
    }

    override fun getUid(): String? {
        var uid: String? = null
        try {
            uid = FirebaseAuth.getInstance().currentUser?.uid
        } catch (_: Exception) {
        }
        return uid
    }

    override fun getUser(): FirebaseUser? {
        var user: FirebaseUser? = null
        try {
            user = FirebaseAuth.getInstance().currentUser
        } catch (_: Exception) {
        }
        return user
    }

    /**
     * With no user, the callback gets false at once. Otherwise the user is deleted, and on success
     * the user is signed out before the callback gets true. If the delete call itself throws, the
     * exception is swallowed and the callback is not invoked.
     */
    override fun deleteAccount(callback: (Boolean) -> Unit) {
        if (getUser() == null) {
            callback.invoke(false)
            return
        }
        try {
            getUser()?.delete()
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) signOut2()
                    callback.invoke(task.isSuccessful)
                }
        } catch (e: Exception) {
        }
    }

}
