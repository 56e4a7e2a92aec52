package app.login2

import android.content.Intent
import android.os.Bundle
import com.google.firebase.auth.FirebaseUser
import login.handler.LoginHandler

/**
 * The signed-in account: sign-in through the registered providers, the current user, sign-out and
 * account deletion. LoginManager2 implements it.
 */
interface AccountManager {
    fun observeProviders(list: MutableList<LoginHandler?>)

    fun signOut2()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onLoginResult(activity: Any, type: String?, extra: Bundle?)

    fun isSignedIn(): Boolean

    fun getUid(): String?

    fun getUser(): FirebaseUser?

    fun deleteAccount(callback: (Boolean) -> Unit)
}
