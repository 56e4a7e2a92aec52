/*
 * Drives sign-in through LoginActivity and LoginDialogFragment, and sign-out and account deletion
 * through AccountActivity. Results are checked on LoginManager2, on toasts and on whether the
 * screen is finishing. start initializes PrefsUtils and resets FirebaseAuth's test hooks before
 * each test, so a failure queued by failNextSignIn never reaches another test. Each successful
 * sign-in follows the same order: tick the consent checkbox, press a provider button, then let
 * finishProviderSignIn run the provider's activity and hand its result back. The account tests
 * first sign in, or sign in to FirebaseAuth only, and then invoke row actions taken directly from
 * the SettingsAdapter data.
 */
package com.talsano.shortcut.app.user

import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.waitUntil
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.login2.LoginManager2
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.setting.AccountActivity
import com.talsano.shortcut.app.setting.Settings
import com.talsano.shortcut.app.setting.SettingsAdapter
import com.talsano.shortcut.app.user.activity.LoginActivity
import com.talsano.shortcut.app.user.dialog.LoginDialogFragment
import com.talsano.shortcut.common.utils.PrefsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * J22 (sign-in with Google or Facebook, then the backend's login) and J23 (the account screen: log
 * out, delete the account through the backend), against the backend stand-in and the sign-in
 * stand-ins.
 */
@RunWith(AndroidJUnit4::class)
class LoginJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun start() {
        PrefsUtils.init(app)
        FirebaseAuth.TestHooks.reset()
    }

    /** The provider's sign-in screen the login started, run to its end, its result handed back. */
    private fun finishProviderSignIn(activity: Activity, type: Class<out Activity>) {
        // Takes the startActivityForResult request the login made and checks that it targets the
        // expected provider activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(type.name, request.intent.component!!.className)
        // Robolectric does not run the requested activity, so it is built from the request's
        // intent and set up, which gives it the chance to set its result.
        val provider = Robolectric.buildActivity(type, request.intent).setup().get()
        // receiveResult passes the provider's result code and data to the caller, keyed by the
        // original request intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(provider).resultCode, shadowOf(provider).resultIntent)
    }

    private fun signInWithGoogle(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The consent box is ticked first; without it, the button shows a toast and starts
        // nothing.
        login.binding.cb.performClick()
        login.binding.btnGoogleLogin.performClick()
        finishProviderSignIn(login, SignInHubActivity::class.java)
        waitUntil { login.isFinishing }
        return login
    }

    @Test
    fun googleSignInNeedsConsentThenLogsInToTheBackend() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.binding.btnGoogleLogin.performClick()
        // Without consent, nothing is started for a result and the privacy toast is shown.
        assertNull(shadowOf(login).nextStartedActivityForResult)
        assertEquals(app.getString(R.string.user_privacy_toast), ShadowToast.getTextOfLatestToast())

        login.binding.cb.performClick()
        assertTrue(login.binding.cb.isChecked)
        login.binding.btnGoogleLogin.performClick()
        finishProviderSignIn(login, SignInHubActivity::class.java)
        waitUntil { login.isFinishing }

        assertTrue(login.isFinishing)
        assertEquals(app.getString(R.string.user_login_successful), ShadowToast.getTextOfLatestToast())
        assertTrue(LoginManager2.instance!!.isSignedIn())
        assertTrue(LoginManager2.instance!!.getUser()!!.email!!.endsWith("@example.com"))
    }

    @Test
    fun facebookSignIn() {
        // The Facebook SDK is initialized before LoginActivity is built.
        FacebookSdk.sdkInitialize(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.binding.cb.performClick()
        login.binding.btnFbLogin.performClick()
        finishProviderSignIn(login, FacebookActivity::class.java)
        waitUntil { login.isFinishing }

        assertTrue(login.isFinishing)
        assertTrue(LoginManager2.instance!!.isSignedIn())
        assertTrue(com.facebook.AccessToken.getCurrentAccessToken() != null)
    }

    @Test
    fun refusedSignInLeavesTheScreenOpenAndSignedOut() {
        // Queues one failure for the next FirebaseAuth sign-in. The provider step still returns a
        // result, but the sign-in that follows it is refused.
        FirebaseAuth.TestHooks.failNextSignIn()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.binding.cb.performClick()
        login.binding.btnGoogleLogin.performClick()
        finishProviderSignIn(login, SignInHubActivity::class.java)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.user_login_failed) }

        assertEquals(app.getString(R.string.user_login_failed), ShadowToast.getTextOfLatestToast())
        // After the refusal the screen stays open, so the user can try again.
        assertFalse(login.isFinishing)
        assertFalse(LoginManager2.instance!!.isSignedIn())
    }

    @Test
    fun loginDialogSignsInWithGoogle() {
        // MainActivity shows the dialog on the home screen; any activity can host it.
        val host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val dialog = LoginDialogFragment()
        // showDialog adds the fragment, and idling the main looper commits the transaction so the
        // dialog's binding exists.
        dialog.showDialog(host.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        dialog.binding.btnGoogleLogin.performClick()
        assertEquals(app.getString(R.string.user_privacy_toast), ShadowToast.getTextOfLatestToast())

        dialog.binding.cb.performClick()
        dialog.binding.btnGoogleLogin.performClick()
        // The dialog's sign-in request is recorded on its host activity, so the result is handed
        // back through the host.
        finishProviderSignIn(host, SignInHubActivity::class.java)
        // A successful sign-in removes the dialog from its fragment manager, so the test waits for
        // that.
        waitUntil { !dialog.isAdded }

        assertFalse(dialog.isAdded)
        assertTrue(LoginManager2.instance!!.isSignedIn())
        assertEquals(app.getString(R.string.user_login_successful), ShadowToast.getTextOfLatestToast())
    }

    /** Runs an account row's action, as a tap on the row does. */
    private fun clickAccountRow(account: AccountActivity, position: Int) {
        // Reads the rows from the adapter and calls the row's action lambda directly, with no view
        // laid out or clicked.
        val rows = (account.binding.rvSettings.adapter as SettingsAdapter).data
        (rows[position] as Settings).action!!.invoke()
    }

    private fun confirmDelete(account: AccountActivity) {
        // Row 1 is the delete row. Its action opens a confirmation AlertDialog, and the dialog's
        // positive button is then pressed.
        clickAccountRow(account, 1)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun accountLogsOut() {
        signInWithGoogle()
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // Row 0 logs out. Running it again while signed out gives the not-logged-in toast.
        clickAccountRow(account, 0)

        assertFalse(LoginManager2.instance!!.isSignedIn())
        assertEquals(app.getString(R.string.user_toast_logout), ShadowToast.getTextOfLatestToast())
        clickAccountRow(account, 0)
        assertEquals(app.getString(R.string.user_toast_not_logged_in), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun accountIsDeletedThroughTheBackend() {
        signInWithGoogle()
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        confirmDelete(account)
        waitUntil { !LoginManager2.instance!!.isSignedIn() }

        assertFalse(LoginManager2.instance!!.isSignedIn())
    }

    @Test
    fun refusedDeleteKeepsTheAccount() {
        // Signed in to the provider only: the backend has no such user and refuses the delete.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("no-backend-user", null))
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        confirmDelete(account)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.network_weak) }

        assertEquals(app.getString(R.string.network_weak), ShadowToast.getTextOfLatestToast())
        assertTrue(LoginManager2.instance!!.isSignedIn())
        // progressDialog must be non-null, so the delete showed it, and it is hidden once the
        // refusal arrives.
        assertFalse(account.progressDialog!!.isShowing)
    }
}
