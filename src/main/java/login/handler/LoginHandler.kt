package login.handler

import android.content.Intent

/**
 * One sign-in provider ("google", "fb") registered with LoginManager2.observeProviders. The
 * manager starts the provider's login for the caller (an activity or a fragment) and forwards every
 * activity result to each handler; a handler reports its token through LoginFlow.
 */
abstract class LoginHandler(val provider: String) {

    abstract fun startLogin(context: Any)

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
