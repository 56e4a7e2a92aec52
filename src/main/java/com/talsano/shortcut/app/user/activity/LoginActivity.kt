/*
 * Shows a login screen where Google or Facebook sign-in starts only after the user ticks the
 * agreement checkbox. The tick state is one Ref.BooleanRef made in initView and shared by all
 * three click handlers. Sign-in goes through the shared LoginManager2, which also gets every
 * activity result. Each Pair emitted on LoginFlow's loginStateFlow reaches login(), which calls
 * the server login on the IO dispatcher. On success it closes the screen; otherwise it signs out
 * and shows a failure toast. The progress dialog shown when sign-in starts is dismissed on either
 * outcome.
 */
package com.talsano.shortcut.app.user.activity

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
import androidx.lifecycle.lifecycleScope

import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.LinkClickMovementMethod
import com.talsano.shortcut.databinding.ActivityLoginBinding
import com.zalrara.login.base.flow.LoginFlow
import com.zalrara.network.bean.Result

import app.login2.LoginManager2

import com.talsano.shortcut.app.user.api.UserApi

import com.magicwidget.themepack.iconchanger.allfree.R

import network.ApiClient

import analytics.EventTracker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import kotlin.jvm.internal.Ref

class LoginActivity : BaseActivity<ActivityLoginBinding>() {
    /**
     * Stays null until initView runs, so every use goes through a safe call.
     */
    var progressDialog: ProgressDialog? = null

    companion object {
        @JvmStatic
        fun onFacebookClick(isSelected: Ref.BooleanRef, activity: LoginActivity, view: View) {
            EventTracker.logEvent("facebook", "click", "mine")
            if (isSelected.element) {
                activity.progressDialog?.show()
                // Create the shared login manager on first use
                if (LoginManager2.instance == null) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each making an instance.
                    synchronized(LoginManager2::class.java) {
                        if (LoginManager2.instance == null) {
                            LoginManager2.instance = LoginManager2()
                        }
                    }
                }
                // The "fb" tag picks the provider for the shared manager; the result of this call
                // comes back later through loginStateFlow.
                LoginManager2.instance?.onLoginResult(activity, "fb", null)
            } else {
                try {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.user_privacy_toast,
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                }
            }
        }

        @JvmStatic
        fun onCloseClick(activity: LoginActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onGoogleClick(isSelected: Ref.BooleanRef, activity: LoginActivity, view: View) {
            EventTracker.logEvent("gg", "click", "mine")
            if (isSelected.element) {
                activity.progressDialog?.show()
                if (LoginManager2.instance == null) {
                    synchronized(LoginManager2::class.java) {
                        if (LoginManager2.instance == null) {
                            LoginManager2.instance = LoginManager2()
                        }
                    }
                }
                LoginManager2.instance?.onLoginResult(activity, "google", null)
            } else {
                try {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.user_privacy_toast,
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                }
            }
        }

        @JvmStatic
        fun onCheckClick(isSelected: Ref.BooleanRef, activity: LoginActivity, view: View) {
            isSelected.element = !isSelected.element
            activity.binding.cb.isChecked = isSelected.element
            activity.binding.cb.isSelected = isSelected.element
        }
    }

    override fun isWhiteStatus(): Boolean {
        return false;
    }

    override fun isAlphaStatus(): Boolean {
        return true;
    }

    override fun getViewBinding(): ActivityLoginBinding {
        return ActivityLoginBinding.inflate(layoutInflater)
    }

    /**
     * The holder is made once, before the handlers, so the checkbox and both login buttons read
     * the same flag. The dialog can't be cancelled, which keeps it up until login() or loginFail
     * dismisses it.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setFullScreen()
        setPrivacy()
        binding.ivClose.setOnClickListener { onCloseClick(this, it) }
        val isSelected = Ref.BooleanRef()
        binding.cb.setOnClickListener { onCheckClick(isSelected, this, it) }
        progressDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.user_login_loading))
        }
        progressDialog?.setCancelable(false)
        binding.btnGoogleLogin.setOnClickListener { onGoogleClick(isSelected, this, it) }
        binding.btnFbLogin.setOnClickListener { onFacebookClick(isSelected, this, it) }
    }

    /**
     * Collecting in lifecycleScope stops with the activity's lifecycle, and each emitted pair of
     * tag and success flag goes to login().
     */
    override fun initObserves() {
        if (LoginFlow.instance == null) {
            synchronized(LoginFlow::class.java) {
                if (LoginFlow.instance == null) {
                    LoginFlow.instance = LoginFlow()
                }
            }
        }
        LoginFlow.instance?.loginStateFlow?.asSharedFlow()?.onEach {
            login(it)
        }?.launchIn(lifecycleScope)
    }

    /**
     * Every result is forwarded to the shared manager, which is created here if needed, so a
     * sign-in started from the buttons can finish there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (LoginManager2.instance == null) {
            synchronized(LoginManager2::class.java) {
                if (LoginManager2.instance == null) {
                    LoginManager2.instance = LoginManager2()
                }
            }
        }
        LoginManager2.instance?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The second value tells whether the provider step succeeded; only then is the server called,
     * and it.first is used as the analytics label.
     */
    fun login(it: Pair<String, Boolean>) {
        if (it.second) {
            lifecycleScope.launch {
                // If anything in the block throws, the catch makes the block's value Unit. That is
                // not a Result, so it goes to loginFail.
                val result = async {
                    withContext(Dispatchers.IO) {
                        try {
                            // Reuse the cached service or create and cache a new one
                            val name = UserApi::class.java.name
                            // Services are cached by the interface's class name, so later logins
                            // reuse one instance.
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
                                // If retrofit is null or create fails, service stays null. The
                                // cast then throws, the outer catch handles it, and the login
                                // counts as a failure.
                                service as UserApi
                            }
                            userApi.login(false)
                        } catch (e: Exception) {
                        }
                    }
                }
                val r = result.await()
                // Only a Result whose errorCode is 0 counts as success; any other value goes to
                // loginFail.
                if (r is Result<*> && r.errorCode == 0) {
                    progressDialog?.dismiss()
                    try {
                        Toast.makeText(
                            applicationContext, R.string.user_login_successful, Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                    }
                    EventTracker.logEvent("login", "success", it.first)
                    finish()
                } else {
                    loginFail(it)
                }
            }
        } else {
            loginFail(it)
        }
    }

    /**
     * Hides the status and navigation bars. The sticky immersive flag lets a swipe show them for a
     * moment without dropping the mode. Any failure is printed and ignored.
     */
    private fun setFullScreen() {
        try {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            val decorView = window.decorView
            val option =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = option
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Full screen is set again on every resume, not only once in initView.
        setFullScreen()
    }

    /**
     * Builds the agreement text as the policies text, a space, the privacy link, " and ", then the
     * terms link. Each span runs from an offset taken before its text was appended. For example, a
     * 10-character policies text plus the space puts the privacy span's start at 11.
     */
    private fun setPrivacy() {
        val color = ContextCompat.getColor(this, R.color.white)
        val privacy = SpannableStringBuilder()
        privacy.append(getString(R.string.user_policies))
        privacy.append(" ")
        val start = privacy.length
        privacy.append(getString(R.string.privacy_policy))
        privacy.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    SystemUtils.openUrl(
                        this@LoginActivity,
                        "https://policy.example/privacy"
                    )
                }
            },
            start,
            privacy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacy.setSpan(
            ForegroundColorSpan(color),
            start,
            privacy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacy.append(" ")
        privacy.append(getString(R.string.and))
        privacy.append(" ")
        val privacy1Start = privacy.length
        privacy.append(getString(R.string.terms_of_service))
        // This trailing space is appended before the spans are set, so both terms spans end at
        // length - 1 and the space stays unstyled.
        privacy.append(" ")
        privacy.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // This link opens the same address as the privacy link.
                    SystemUtils.openUrl(
                        this@LoginActivity,
                        "https://policy.example/privacy"
                    )
                }
            },
            privacy1Start,
            privacy.length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacy.setSpan(
            ForegroundColorSpan(color),
            privacy1Start,
            privacy.length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.tvAgreedPrivacy.text = privacy
        // Without a movement method the TextView does not pass taps to the ClickableSpans.
        binding.tvAgreedPrivacy.movementMethod = LinkClickMovementMethod.instance
    }

    /**
     * Called both when the provider step fails and when the server login fails. It dismisses the
     * dialog, calls signOut2 on the shared manager, logs the failure with the provider label, and
     * shows a toast.
     */
    private fun loginFail(it: Pair<String, Boolean>) {
        progressDialog?.dismiss()
        if (LoginManager2.instance == null) {
            synchronized(LoginManager2::class.java) {
                if (LoginManager2.instance == null) {
                    LoginManager2.instance = LoginManager2()
                }
            }
        }
        LoginManager2.instance?.signOut2()
        EventTracker.logEvent("login", "fail", it.first)
        try {
            Toast.makeText(
                applicationContext,
                R.string.user_login_failed, Toast.LENGTH_SHORT
            ).show();
        } catch (e: Exception) {
        }
    }
}
