/*
 * Shows an account screen whose list offers logout and account deletion, each guarded by a sign-in
 * check. initView builds a non-cancelable progress dialog and then fills the list, whose click
 * listener runs the action carried in the clicked row's tag. Deleting passes through a
 * confirmation dialog, then a server call on the IO dispatcher, then removal of the sign-in
 * account and sign-out, with the progress dialog shown across the whole chain. Whether the
 * progress dialog is showing is also what stops a second delete from starting.
 */
package com.talsano.shortcut.app.setting

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.widget.WrapperLinearLayoutManager
import com.talsano.shortcut.app.setting.Settings as Settings2
import com.talsano.shortcut.databinding.ActivityAccountBinding
import com.zalrara.network.bean.Result
import com.magicwidget.themepack.iconchanger.allfree.R
import app.login2.LoginManager2
import analytics.EventTracker
import com.talsano.shortcut.app.user.api.UserApi
import app.login2.AccountManager
import network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountActivity : BaseActivity<ActivityAccountBinding>() {

    private val settingsAdapter: SettingsAdapter by lazy { SettingsAdapter() }
    /**
     * Created in initView, so it is null before that; showDialog reads its isShowing state to
     * reject repeat taps.
     */
    var progressDialog: ProgressDialog? = null

    override fun getViewBinding(): ActivityAccountBinding {
        return ActivityAccountBinding.inflate(layoutInflater)
    }

    override fun initView(savedInstanceState: Bundle?) {
        progressDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.user_delete_loading))
        }
        // Not cancelable, so Back cannot hide it mid-delete, which would also clear the busy check
        // in showDialog.
        progressDialog?.setCancelable(false)
        binding.includeTitle.flBack.setOnClickListener { onBackClicked(this, it) }
        binding.includeTitle.tvTitle.text = getString(R.string.user_account)
        initAdapter()
    }

    override fun initObserves() {
    }

    // Lazily creates the shared login provider.
    private fun loginProvider(): AccountManager? {
        if (LoginManager2.instance == null) {
            synchronized(LoginManager2::class.java) {
                // Checked again inside the lock so that two threads that both saw null still
                // create only one instance.
                if (LoginManager2.instance == null) {
                    LoginManager2.instance = LoginManager2()
                }
            }
        }
        return LoginManager2.instance
    }

    private fun initAdapter() {
        val layoutManager = WrapperLinearLayoutManager(this)
        binding.rvSettings.layoutManager = layoutManager

        val settingsList = listOf(
            Settings2(R.string.user_logout) {
                EventTracker.logEvent("account", "logout")
                // Reads the instance directly rather than through loginProvider(), so when none
                // exists yet the null comparison still counts as signed out and only the toast
                // shows.
                if (LoginManager2.instance?.isSignedIn() != true) {
                    try {
                        Toast.makeText(applicationContext, R.string.user_toast_not_logged_in, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    }
                } else {
                    LoginManager2.instance?.signOut2()
                    try {
                        Toast.makeText(applicationContext, R.string.user_toast_logout, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    }
                }
            },
            Settings2(R.string.user_delete_account) {

                EventTracker.logEvent("delete_account", "click")

                // Only a signed-in user reaches the confirmation dialog; anyone else gets the same
                // not-logged-in toast as logout.
                if (loginProvider()?.isSignedIn() != true) {
                    try {
                        Toast.makeText(applicationContext, R.string.user_toast_not_logged_in, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    }
                } else {
                    showDialog()
                }
            },
        )

        settingsAdapter.setList(settingsList)
        // Runs an action only when the clicked view's tag is a Settings2; any other tag, or none,
        // does nothing.
        settingsAdapter.setOnItemClickListener { _, view, _ ->
            (view.tag as? Settings2)?.action?.invoke()
        }
        binding.rvSettings.adapter = settingsAdapter
    }

    private fun showDialog() {
        // A press on Delete while the progress dialog is showing returns at once, so taps during a
        // running delete start nothing.
        AlertDialog.Builder(this)
            .setMessage(R.string.user_delete_account_content)
            .setPositiveButton(R.string.delete) { dialog, _ ->
                if (progressDialog?.isShowing == true) return@setPositiveButton
                EventTracker.logEvent("account_out", "delete")
                // Sign-in is checked again because it may have changed while the dialog was open;
                // when signed out, the dialog just closes.
                if (loginProvider()?.isSignedIn() == true) {
                    deleteAccount(dialog)
                } else {
                    dialog.dismiss()
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                EventTracker.logEvent("account_out", "cancel")
                dialog.dismiss()
            }
            .setOnCancelListener { onDialogDismissed(it) }
            .show()
    }

    private fun deleteAccount(dialog: DialogInterface) {
        progressDialog?.show()

        lifecycleScope.launch {
            // The try yields the API's reply on success, while any exception inside it yields
            // Unit, which then fails the Result check below.
            val result = async {
                withContext(Dispatchers.IO) {
                    try {
                        // Reuses the cached service or creates it from Retrofit.
                        val name = UserApi::class.java.name
                        val cached = ApiClient.serviceCache?.get(name)
                        val userApi = if (cached != null) {
                            cached as UserApi
                        } else {
                            var service: Any? = null
                            try {
                                service = ApiClient.retrofit?.create(UserApi::class.java)
                                if (service != null) {
                                    ApiClient.serviceCache?.put(name, service)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // If Retrofit is null or create throws, service stays null and this
                            // cast throws; the outer catch takes it, and the user ends up with the
                            // network_weak toast.
                            service as UserApi
                        }
                        userApi.deleteAccount(false)
                    } catch (e: Exception) {
                    }
                }
            }.await()
            // Only a Result with errorCode 0 continues; for example, errorCode 1, a non-Result
            // reply or the Unit from a caught exception all fall to the else branch.
            if (result is Result<*> && result.errorCode == 0) {
                try {
                    // The sign-in account is deleted next, then signed out once the delete reports
                    // back (even if it was refused); if it throws, the catch below signs out anyway.
                    loginProvider()?.deleteAccount {
                        loginProvider()?.signOut2()
                        lifecycleScope.launch {
                            // The dialogs close 300 ms after signOut2(), on the lifecycle scope, so
                            // they close only while the activity is alive.
                            delay(300)
                            dialog.dismiss()
                            progressDialog?.dismiss()
                        }
                    }
                } catch (e: Exception) {
                    // Mirrors the callback path, so a throwing deleteAccount still leaves the user
                    // signed out with both dialogs closed.
                    loginProvider()?.signOut2()
                    lifecycleScope.launch {
                        delay(300)
                        dialog.dismiss()
                        progressDialog?.dismiss()
                    }
                }
            } else {
                // Closing the progress dialog also clears the busy check, so Delete can be pressed
                // again.
                progressDialog?.dismiss()
                try {
                    Toast.makeText(applicationContext, R.string.network_weak, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }
            }
        }
    }

    companion object {
        /** The title bar's back button (FaqClickListener kind 5). */
        @JvmStatic
        fun onBackClicked(activity: AccountActivity, view: View) {
            // Finishes the activity with no confirmation.
            activity.finish()
        }

        /** The logout dialog cancelled by Back or an outside tap (DialogCancelListener kind 1). */
        @JvmStatic
        fun onDialogDismissed(dialog: DialogInterface?) {
            // Logs the same cancel event as the Cancel button, so both ways out of the dialog
            // count alike.
            EventTracker.logEvent("account_out", "cancel")
        }
    }
}
