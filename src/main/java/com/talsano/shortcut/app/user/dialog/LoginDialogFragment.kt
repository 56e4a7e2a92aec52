/*
 * Runs the dialog's sign-in: a button checks the shared consent flag, shows the progress dialog
 * and asks LoginManager2 to start the provider sign-in with this fragment, whose onActivityResult
 * forwards the provider's result back to LoginManager2. The outcome arrives as a (label, success)
 * pair on LoginFlow's state flow, collected from onCreate in lifecycleScope; login then calls the
 * backend on the IO dispatcher and closes the dialog itself only when it answers errorCode 0. The
 * progress dialog is shared by these steps and hidden on each reported outcome and in onDestroy.
 */
package com.talsano.shortcut.app.user.dialog

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import analytics.EventTracker
import app.login2.LoginManager2
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.app.user.api.UserApi
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.AllowingStateLossDialogFragment
import com.talsano.shortcut.common.widget.LinkClickMovementMethod
import com.talsano.shortcut.databinding.DialogUserLoginBinding
import com.zalrara.login.base.flow.LoginFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import network.ApiClient

/**
 * The login prompt MainActivity shows on the home screen: Google or Facebook sign-in once the
 * privacy checkbox is ticked, then the backend's login, as on LoginActivity. Closes on success or
 * on the close button; a failed login signs out again and leaves the dialog open.
 */
class LoginDialogFragment : AllowingStateLossDialogFragment() {
    /**
     * Set in onCreateDialog; the companion's click handlers read it, so they only work once the
     * dialog is built.
     */
    lateinit var binding: DialogUserLoginBinding
    private var progressDialog: ProgressDialog? = null

    fun showDialog(manager: FragmentManager) {
        showAllowingStateLoss(manager, TAG)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        binding = DialogUserLoginBinding.inflate(layoutInflater)
        val dialog = Dialog(activity, R.style.MyDialog)
        dialog.setContentView(binding.root)
        dialog.setCanceledOnTouchOutside(false)
        progressDialog = ProgressDialog(activity).apply {
            setMessage(getString(R.string.user_login_loading))
            // Not cancelable, so back cannot hide it while the login waits for a result.
            setCancelable(false)
        }
        // One consent flag for the checkbox and both login buttons; login waits for the first tick.
        val isSelected = Ref.BooleanRef()
        binding.cb.setOnClickListener { onCheckClick(isSelected, this, it) }
        // The first string is the provider type passed to LoginManager2, the second the analytics
        // event name.
        binding.btnGoogleLogin.setOnClickListener { startLogin(isSelected, "google", "gg") }
        binding.btnFbLogin.setOnClickListener { startLogin(isSelected, "fb", "facebook") }
        binding.ivClose.setOnClickListener { dismissAllowingStateLoss() }
        setPrivacy()
        EventTracker.logEvent("login_dialog", "show")
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // 88% of the screen width, like the app's other dialogs.
        val width = (resources.displayMetrics.widthPixels * 0.88).toInt()
        dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Collected in lifecycleScope, so it stops when the fragment is destroyed; if LoginFlow has no
     * instance, no result ever reaches login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each pair is the provider label and whether the provider sign-in succeeded.
        LoginFlow.instance?.loginStateFlow?.onEach { login(it) }?.launchIn(lifecycleScope)
    }

    /** The provider's sign-in result (this fragment started it) goes to the login manager. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, whatever its request code.
        LoginManager2.instance?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Closes the progress dialog if the fragment goes while a login is still running.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun startLogin(isSelected: Ref.BooleanRef, type: String, event: String) {
        EventTracker.logEvent(event, "click", "dialog")
        // Unticked: the click is still logged, but only a toast shows and no sign-in starts.
        if (!isSelected.element) {
            Toast.makeText(requireContext(), R.string.user_privacy_toast, Toast.LENGTH_SHORT).show()
            return
        }
        progressDialog?.show()
        LoginManager2.instance?.onLoginResult(this, type, null)
    }

    private fun login(state: Pair<String, Boolean>) {
        // A failed provider sign-in skips the backend call.
        if (!state.second) {
            loginFail(state)
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    // A null retrofit or any exception yields null, which the check below treats
                    // as failure.
                    ApiClient.retrofit?.create(UserApi::class.java)?.login(false)
                } catch (e: Exception) {
                    null
                }
            }
            // Only errorCode 0 succeeds; a null result compares unequal to 0.
            if (result?.errorCode == 0) {
                progressDialog?.dismiss()
                // context is null if the fragment was detached meanwhile; the toast is skipped but
                // logging and dismissal still run.
                context?.let { Toast.makeText(it, R.string.user_login_successful, Toast.LENGTH_SHORT).show() }
                EventTracker.logEvent("login", "success", state.first)
                dismissAllowingStateLoss()
            } else {
                loginFail(state)
            }
        }
    }

    /**
     * Shared by both failure paths: the provider sign-in failed, or the backend call failed or
     * returned a nonzero code.
     */
    private fun loginFail(state: Pair<String, Boolean>) {
        progressDialog?.dismiss()
        LoginManager2.instance?.signOut2()
        EventTracker.logEvent("login", "fail", state.first)
        context?.let { Toast.makeText(it, R.string.user_login_failed, Toast.LENGTH_SHORT).show() }
    }

    /** "I agree to the Privacy Policy and Terms of Service", both links white and clickable. */
    private fun setPrivacy() {
        val context = requireContext()
        val color = ContextCompat.getColor(context, R.color.white)
        // Resulting text: policies string, space, privacy label, space, "and", space, terms label.
        val text = SpannableStringBuilder(getString(R.string.user_policies)).append(" ")
        link(text, getString(R.string.privacy_policy), color)
        text.append(" ").append(getString(R.string.and)).append(" ")
        link(text, getString(R.string.terms_of_service), color)
        binding.tvAgreedPrivacy.text = text
        // Without a movement method the TextView does not pass taps to the ClickableSpans.
        binding.tvAgreedPrivacy.movementMethod = LinkClickMovementMethod.instance
    }

    private fun link(text: SpannableStringBuilder, label: String, color: Int) {
        // Spans cover only the appended label: with 20 characters before a 14-character label they
        // run from 20 to 34.
        val start = text.length
        text.append(label)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                SystemUtils.openUrl(widget.context, PRIVACY_URL)
            }
        }, start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(color), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private const val TAG = "LoginDialogFragment"
        private const val PRIVACY_URL = "https://policy.example/privacy"

        @JvmStatic
        fun onCheckClick(isSelected: Ref.BooleanRef, fragment: LoginDialogFragment, view: View) {
            onToggleClick(isSelected, fragment.binding, view)
        }

        /** Flips the consent flag and mirrors it into the checkbox's checked and selected state. */
        @JvmStatic
        fun onToggleClick(isSelected: Ref.BooleanRef, binding: DialogUserLoginBinding, view: View) {
            // The flag starts false, so the first tap ticks the box and the second clears it; the
            // login buttons read it at click time.
            isSelected.element = !isSelected.element
            binding.cb.isChecked = isSelected.element
            binding.cb.isSelected = isSelected.element
        }
    }
}
