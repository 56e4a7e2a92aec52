/*
 * Runs the profile tab: a header showing the signed-in user's avatar and name, a list of help and
 * feedback rows, and shortcuts to the library, settings, login and logout screens. initView builds
 * the row list and then wires the header listeners, and onResume re-reads sign-in state from
 * LoginManager2.instance each time the fragment comes back. Each row carries its own lambda, which
 * the adapter's item click listener runs through the clicked view's tag. The upload row builds a
 * dialog and keeps it and its binding in UploadDialogHolder, so the separate watcher and
 * dispatcher classes can reach them. Logout signs out through a confirm dialog and then redraws
 * the header after a short delay.
 */
package com.talsano.shortcut.app.setting

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.lifecycle.lifecycleScope
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.faq.FaqActivity
import com.talsano.shortcut.app.guide.GuideIconActivity
import com.talsano.shortcut.app.guide.GuideWidgetActivity
import com.talsano.shortcut.app.user.activity.LoginActivity
import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.CustomDialog
import com.talsano.shortcut.common.widget.LinkClickMovementMethod
import com.talsano.shortcut.common.widget.WrapperLinearLayoutManager
import com.talsano.shortcut.databinding.DialogUploadContentBinding
import com.talsano.shortcut.databinding.FragmentMineBinding
import com.talsano.shortcut.app.applist.viewmodel.EditorActionDispatcher
import com.talsano.shortcut.app.applist.viewmodel.ViewClickDispatcher
import com.talsano.shortcut.app.icons.activity.ClickHandler
import com.talsano.widget.activity.WidgetLibraryActivity
import com.magicwidget.themepack.iconchanger.allfree.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import app.login2.AccountManager
import app.login2.LoginManager2
import analytics.EventTracker
import ad.text.StringHolder

class MineFragment : BaseFragment<FragmentMineBinding>() {
    /**
     * Created on first use in initAdapter; the same adapter instance is reused if the view is
     * built again.
     */
    private val settingsAdapter: SettingsAdapter by lazy {
        SettingsAdapter()
    }

    override fun initView(savedInstanceState: Bundle?) {
        initAdapter()
        initListener()
    }

    /**
     * Nothing is observed; the header's sign-in state is pulled in onResume instead.
     */
    override fun initObserves() {
    }

    /**
     * Runs only when the fragment is hidden or shown by a transaction, not on its first add, so
     * "show" is logged each time the tab becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            EventTracker.logEvent("Mine", "show")
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here updates the header after returning from LoginActivity.
        invalidateUserAvatar()
    }

    /**
     * The signed-in branch fills avatar and name, hides the login prompt and switches the side
     * icon to logout; the signed-out branch restores all four views to their defaults.
     */
    private fun invalidateUserAvatar() {
        if (LoginManager2.instance?.isSignedIn() == true) {
            val currentUser = LoginManager2.instance?.getUser()
            if (currentUser != null) {
                // If the photo URL is null or fails to load, ic_user is shown instead, cropped to
                // a circle either way.
                activity?.let { act ->
                    Glide.with(act).load(currentUser.photoUrl).placeholder(R.drawable.ic_user).error(R.drawable.ic_user)
                        .transform(CircleCrop())
                        .into(binding.ivAvatar)
                }
                var name: String? = null
                // Any exception leaves name as it was at that point, possibly null, and setting
                // null text shows an empty label.
                try {
                    val user = LoginManager2.instance?.getUser()
                    if (user != null) {
                        name = user.displayName
                        // Falls back to the email when the display name is null or empty.
                        if (TextUtils.isEmpty(name)) {
                            name = user.email
                        }
                    }
                    if (!TextUtils.isEmpty(name)) {
                        val len = name!!.length
                        // A name longer than 18 characters is cut to 17 plus "...": a 25-character
                        // name becomes 20 characters, while one of exactly 18 is left unchanged.
                        if (len > 18) {
                            name = name.substring(0, 17) + "..."
                        }
                    } else {
                        name = ""
                    }
                } catch (e: Exception) {
                }
                binding.tvUserName.text = name
            }
            // Runs even when getUser returned null, in which case avatar and name keep whatever
            // they showed before.
            binding.tvLoginContent.visibility = View.GONE
            binding.ivLogout.setImageResource(R.drawable.ic_logout)
        } else {
            binding.ivLogout.setImageResource(R.drawable.ic_item_more)
            binding.tvLoginContent.visibility = View.VISIBLE
            binding.tvUserName.text = getString(R.string.user_login)
            binding.ivAvatar.setImageResource(R.drawable.ic_user)
        }
    }

    private fun initAdapter() {
        val lmSettings = WrapperLinearLayoutManager(context)
        binding.rvSettings.layoutManager = lmSettings
        // StringHolder entries are section headers and Settings entries are clickable rows; the
        // list order is the display order.
        settingsAdapter.setList(
            listOf(
                StringHolder(getString(R.string.faq_how_to_use)),
                Settings(R.string.faq) {
                    val activity: Activity = requireActivity()
                    activity.startActivity(Intent(activity, FaqActivity::class.java))
                    EventTracker.logEvent("faq", "click")
                },
                Settings(R.string.how_to_get_app_icons) {
                    GuideIconActivity.start(requireActivity(), "setting")
                },
                Settings(R.string.how_to_get_widgets) {
                    GuideWidgetActivity.start(requireActivity(), null)
                    EventTracker.logEvent("help_widget", "click")
                },

                StringHolder(getString(R.string.feedback_support)),
                Settings(R.string.rate_us) {
                    EventTracker.logEvent("rate_enter", "click")
                    SystemUtils.openPlayStore(
                        requireContext(),
                        "https://play.google.com/store/apps/details?id=com.talsano.widget.theme.shortcut&referrer=utm_source%3Drate_us"
                    )
                },
                Settings(R.string.contact_us) {
                    EventTracker.logEvent("contact_enter", "click")
                    SystemUtils.sendEmail(requireContext(), getString(R.string.feedback_email), null)
                },
                Settings(R.string.upload_content) {
                    EventTracker.logEvent("upload", "click")
                    // Returns if the fragment is detached or an upload dialog is already open, so
                    // repeated taps never stack dialogs.
                    val activity = activity ?: return@Settings
                    if (UploadDialogHolder.dialog?.isShowing == true) return@Settings
                    val binding = DialogUploadContentBinding.inflate(LayoutInflater.from(activity))
                    // Stored before the dialog is built so other classes reading
                    // UploadDialogHolder see this binding.
                    UploadDialogHolder.binding = binding
                    val builder = CustomDialog.Builder(activity)
                    builder.setView(binding.root)
                    builder.cancelOnTouchOutside = true
                    builder.cancelable = true
                    builder.themeResId = R.style.Dialog
                    builder.setClickListener(R.id.ivClose, DialogCloseListener.listener)
                    val screenWidth = SystemUtils.screenWidth
                    // The dialog fills the whole screen.
                    builder.width = screenWidth
                    builder.height = SystemUtils.getScreenHeight()
                    UploadDialogHolder.dialog = builder.build()
                    binding.ivPreview.setOnClickListener { UploadDialogHolder.pickImage(activity) }
                    // Each text field gets about half the screen width: 1080 px gives 545 px.
                    val width = (screenWidth / 1.98).toInt()
                    binding.etAutor.layoutParams?.width = width
                    binding.etTitle.layoutParams?.width = width
                    binding.etAutor.addTextChangedListener(AuthorTextWatcher(binding))
                    binding.etTitle.addTextChangedListener(TitleTextWatcher(binding))
                    binding.etTitle.setOnEditorActionListener(EditorActionDispatcher(binding, 1))
                    binding.etAutor.setOnEditorActionListener(EditorActionListener(binding))
                    val ssb = SpannableStringBuilder()
                    ssb.append(activity.getString(R.string.upload_privacy_policy))
                    ssb.append(" ")
                    // index1 marks where the privacy text starts, so the span covers exactly that
                    // text.
                    val index1 = ssb.length
                    ssb.append(activity.getString(R.string.privacy_policy))
                    ssb.setSpan(PrivacyPolicySpan(activity), index1, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ssb.append(" ")
                    ssb.append(activity.getString(R.string.and))
                    ssb.append(" ")
                    val index2 = ssb.length
                    ssb.append(activity.getString(R.string.terms_of_service))
                    ssb.append(" ")
                    // The end is length - 1 so the trailing space just appended stays outside the
                    // terms span.
                    ssb.setSpan(
                        ServiceTermsSpan(activity), index2, ssb.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    binding.tvAgreedPrivacy.text = ssb
                    // Without a movement method the spans would not receive taps.
                    binding.tvAgreedPrivacy.movementMethod = LinkClickMovementMethod.instance

                    // The box starts false and is handed to ClickHandler together with the
                    // binding.
                    val check = Ref.BooleanRef()
                    binding.cb.setOnClickListener(ClickHandler(check, binding, 1))

                    binding.btnUpload.setOnClickListener(ViewClickDispatcher(binding, 4))
                    // Set after build, since UploadDialogHolder.dialog is only non-null from that
                    // point.
                    UploadDialogHolder.dialog?.setOnDismissListener(UploadDialogDismissListener.listener)

                    EventTracker.logEvent("upload_popup", "show")
                    UploadDialogHolder.dialog?.show()
                },
                Settings(R.string.update_vertion) {
                    EventTracker.logEvent("update", "click")
                    // Nothing opens if the fragment has already been detached.
                    activity?.let { activity ->
                        SystemUtils.openPlayStore(
                            activity,
                            "https://play.google.com/store/apps/details?id=com.talsano.widget.theme.shortcut&referrer=utm_source%3Dupdate_vertion"
                        )
                    }
                },
                Settings(R.string.share_this_app) {
                    EventTracker.logEvent("share_enter", "click")
                    // The share text is the option_share string formatted with the STORE link.
                    share(getString(R.string.option_share, STORE))
                }
            )
        )
        // Header rows have no Settings tag, so tapping them does nothing, and a row whose action
        // is null is skipped as well.
        settingsAdapter.setOnItemClickListener { _, view, _ ->
            if (view.tag is Settings) {
                (view.tag as Settings).action?.invoke()
            }
        }
        binding.rvSettings.adapter = settingsAdapter
    }

    private fun initListener() {
        binding.ivSettings.setOnClickListener {
            EventTracker.logEvent("Setting", "click")
            // Skipped when the fragment is detached.
            activity?.let { act ->
                act.startActivity(Intent(act, SettingActivity::class.java))
            }
        }
        binding.tvWallpaperLibrary.setOnClickListener {
            activity?.let { act ->
                val intent = Intent(act, WallpaperLibraryActivity::class.java)
                intent.putExtra("source", "mine")
                act.startActivity(intent)
            }
        }
        binding.tvWidgetLibrary.setOnClickListener {
            activity?.let { act ->
                EventTracker.logEvent("library", "click", "mine")
                WidgetLibraryActivity.start(act, "mine")
            }
        }
        binding.llLogin.setOnClickListener {
            // Creates the shared LoginManager2 if missing, checking again under the class lock so
            // two threads cannot each create one.
            if (LoginManager2.instance == null) {
                synchronized(LoginManager2::class.java) {
                    if (LoginManager2.instance == null) {
                        LoginManager2.instance = LoginManager2()
                    }
                }
            }
            val loginManager = LoginManager2.instance
            // A tap while signed in does nothing; the header already shows the user.
            if (loginManager != null && loginManager.isSignedIn()) {
                return@setOnClickListener
            }
            EventTracker.logEvent("login_enter", "click")
            activity?.let { act ->
                act.startActivity(Intent(act, LoginActivity::class.java))
            }
        }
        // While signed out this icon shows ic_item_more and a tap does nothing; only a signed-in
        // tap opens the confirm dialog.
        binding.ivLogout.setOnClickListener {
            if (LoginManager2.instance == null) {
                synchronized(LoginManager2::class.java) {
                    if (LoginManager2.instance == null) {
                        LoginManager2.instance = LoginManager2()
                    }
                }
            }
            val loginManager = LoginManager2.instance
            if (loginManager != null && loginManager.isSignedIn()) {
                showLogoutDialog()
            }
        }
    }

    /**
     * attachToParent is false because the fragment manager adds the view to the container itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentMineBinding.inflate(inflater, container, false)

    private fun share(message: String) {
        // The chooser is launched as a separate document task through MULTIPLE_TASK and
        // NEW_DOCUMENT.
        val intent = ShareCompat.IntentBuilder.from(requireActivity()).setText(message).setType("text/plain")
            .createChooserIntent().addFlags(
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
        startActivity(intent)
    }

    private fun showLogoutDialog() {
        EventTracker.logEvent("login_out", "click")
        val activity = activity ?: return
        AlertDialog.Builder(activity).setTitle(R.string.user_logout_title).setMessage(R.string.user_logout_content)
            .setPositiveButton(R.string.yes) { _, _ ->
                EventTracker.logEvent("login_out", "yes")
                // Same lazy creation as in the header listeners, so sign-out always has an
                // instance to call.
                if (LoginManager2.instance == null) {
                    synchronized(LoginManager2::class.java) {
                        if (LoginManager2.instance == null) {
                            LoginManager2.instance = LoginManager2()
                        }
                    }
                }
                LoginManager2.instance?.signOut2()
                // Runs in the activity's lifecycle scope and so is cancelled if the activity is
                // destroyed during the 300 ms wait before the header is redrawn.
                activity.lifecycleScope.launch {
                    delay(300)
                    invalidateUserAvatar()
                    try {
                        // Uses the application context so the toast does not depend on this
                        // fragment still being attached; any failure is ignored.
                        Toast.makeText(ShortCutApplication.holder.application, R.string.user_toast_logout, Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                    }
                }
            }.setNegativeButton(R.string.cancel) { dialog, _ ->
                EventTracker.logEvent("login_out", "cancel")
                // The dismiss here does not fire the cancel listener, so a Cancel tap logs
                // "cancel" only once.
                dialog.dismiss()
            }.setOnCancelListener { onLogoutDialogDismissed(it) }.show()
    }

    companion object {
        /** The widget-library entry's click, for listeners that hold the fragment. */
        @JvmStatic
        fun onWidgetLibraryClick(fragment: MineFragment, view: View) {
            // Runs the same listener as a direct tap; the view argument is not used.
            fragment.binding.tvWidgetLibrary.callOnClick()
        }

        /** The login row's click, for listeners that hold the fragment. */
        @JvmStatic
        fun onLoginClick(fragment: MineFragment, view: View) {
            fragment.binding.llLogin.callOnClick()
        }

        /**
         * Fires when the logout dialog is cancelled by back or an outside touch, logging the same
         * event as the Cancel button.
         */
        @JvmStatic
        fun onLogoutDialogDismissed(dialog: DialogInterface) {
            EventTracker.logEvent("login_out", "cancel")
        }

        /**
         * Store link shared by the share row; the referrer marks the share button as its source.
         */
        private const val STORE =
            "https://play.google.com/store/apps/details?id=com.talsano.widget.theme.shortcut&referrer=utm_source%3Dshare_button"
    }
}
