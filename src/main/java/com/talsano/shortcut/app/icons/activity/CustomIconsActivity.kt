/*
 * Lets the user build custom home-screen shortcut icons: each row pairs a chosen app with an
 * optional cropped gallery image and an editable label, and rows can be installed as shortcuts.
 * Apps picked through AppListViewModel become rows in CustomIconAdapter. The shared customPos
 * field records which row a gallery pick, crop or rename applies to, because the image comes back
 * asynchronously through onActivityResult after the permission check, the document picker and
 * uCrop. Install requests come from the adapter's flows and go through ChangeIconViewModel, whose
 * success and permission flows drive the success screen and the shortcut-permission dialog.
 */
package com.talsano.shortcut.app.icons.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.applist.viewmodel.AppListViewModel
import com.talsano.shortcut.app.icons.adapter.CustomIconAdapter
import com.talsano.shortcut.app.icons.viewmodel.ChangeIconViewModel
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.FileUtils
import com.talsano.shortcut.common.utils.PermissionHelper
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.CustomDialog
import com.talsano.shortcut.common.widget.KeyboardAdjuster
import com.talsano.shortcut.databinding.ActivityCustomIconsBinding
import com.talsano.shortcut.databinding.DialogCustomIconEditNameBinding
import com.talsano.shortcut.databinding.ItemCustomAddBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import com.synovik.mediation.banner.AdmBannerSize
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.callback.BitmapLoadCallback
import com.yalantis.ucrop.model.ExifInfo
import com.yalantis.ucrop.util.BitmapLoadUtils
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import app.banner.AdBanner
import adlistener.AdListener2
import dialogs.DialogHelper
import iconmodel.IconData
import analytics.EventTracker

/**
 * Hilt injects into this activity; it extends the generated Hilt base class parameterised with the
 * view binding type, and the binding is created by getViewBinding.
 */
@AndroidEntryPoint
class CustomIconsActivity : Hilt_CustomIconsActivity<ActivityCustomIconsBinding>() {
    /**
     * Request code for the runtime storage permission; onRequestPermissionsResult matches on it.
     */
    val REQUEST_PERMISSION_STORAGE = 1001
    /**
     * Request code for the document picker; onActivityResult compares it against the returned code
     * to tell a gallery pick from a crop result.
     */
    val REQUEST_CODE_GALLERY = 1002
    /**
     * Both view models are scoped to this activity through the viewModels delegate, so they
     * survive configuration changes along with it.
     */
    private val viewModel: ChangeIconViewModel by viewModels()
    private val applistViewModel: AppListViewModel by viewModels()
    /**
     * Holds the permission dialog currently on screen so a second one is not stacked on top;
     * onPermissionDialogDismiss resets it to null.
     */
    var alertDialogFragment: DialogFragment? = null
    private var editNameDialog: CustomDialog? = null
    /**
     * Created lazily on first access, which happens in initAdapter during initView.
     */
    private val customIconAdapter by lazy { CustomIconAdapter() }
    /**
     * Adapter position of the row last tapped; it must stay valid across the async gallery and
     * crop round trip, because setImageUri and the rename dialog read it later.
     */
    private var customPos = 0
    /**
     * Image path of the icon being installed, kept until installSuccess fires so the success
     * screen can show it, then cleared.
     */
    private var installImg: String? = null
    private var adBanner: AdBanner<*>? = null

    /**
     * Wires the adapter to the RecyclerView, adds an "add app" footer and routes child clicks; the
     * adapter needs viewModel assigned before it is used.
     */
    private fun initAdapter() {
        customIconAdapter.viewModel = viewModel
        binding.rvIcons.apply {
            adapter = customIconAdapter
            layoutManager = LinearLayoutManager(context)
        }
        // The footer is a second entry point to the app chooser besides the toolbar add button, so
        // it stays reachable at the end of the list.
        val itemCustomAddBinding = ItemCustomAddBinding.inflate(layoutInflater)
        itemCustomAddBinding.ivAddIcon.setOnClickListener { onChooseAppClick(this, it) }
        customIconAdapter.addFooterView(itemCustomAddBinding.root)
        // Only views registered here trigger the child click listener below; a new clickable view
        // in the row layout must also be listed here.
        customIconAdapter.addChildClickViewIds(
                R.id.ivCustomIcon, R.id.flAddPhoto, R.id.ivEditName, R.id.tvConvertName, R.id.ivDel
        )
        // customPos is stored before the branch so pickGallery and showEditNameDialog work on the
        // tapped row.
        customIconAdapter.setOnItemChildClickListener { adapter, view, position ->
            customPos = position
            when (view.id) {
                R.id.flAddPhoto, R.id.ivCustomIcon -> {
                    EventTracker.logEvent("diy_icon", "add")
                    pickGallery()
                }

                R.id.tvConvertName, R.id.ivEditName -> {
                    EventTracker.logEvent("icon_name", "edit")
                    showEditNameDialog()
                }

                R.id.ivDel -> {
                    EventTracker.logEvent("icon", "delete")
                    // After removal the list may be empty, so refreshUi must run to swap the
                    // RecyclerView for the empty placeholder.
                    customIconAdapter.remove(position)
                    refreshUi()
                }
            }
        }
    }

    /**
     * Starts the flow collectors in lifecycleScope, so they are cancelled when the activity is
     * destroyed.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun initObserves() {
        lifecycleScope.launch {
            customIconAdapter.installIcon.collect {
                // An install from the adapter only proceeds when the view model has no
                // firstIconDataToInstall pending, which keeps a second request from starting while
                // one is queued.
                if (TextUtils.isEmpty(viewModel.firstIconDataToInstall)) {
                    installImg = it.img
                    viewModel.installShortCut(this@CustomIconsActivity, it)
                }
            }
        }
        // A chosen app becomes a new row with no image and its own app name as label.
        lifecycleScope.launch {
            applistViewModel.chooseAppInfo.collect {
                // The exception is caught inside the collect lambda, so a bad emission is dropped
                // and collection goes on with the next one.
                try {
                    it.first?.let { appInfo ->
                        customIconAdapter.addData(
                                IconData(null, appInfo.activityInfo.packageName, appInfo.appName, appInfo)
                        )
                        refreshUi()
                    }
                } catch (ignore: Exception) {
                }
            }
        }
        // Any change in subscription state rebinds every row, since rows may render differently
        // for subscribers.
        getSubscriptionState().onEach {
            customIconAdapter.notifyDataSetChanged()
        }.launchIn(lifecycleScope)
        lifecycleScope.launch {
            viewModel.installSuccess.collect {
                // A null emission is ignored; installImg is cleared after use so a later success
                // does not show a stale image.
                if (it != null) {
                    AddSuccessActivity.startImage(this@CustomIconsActivity, "icon", installImg)
                    installImg = null
                }
            }
        }
        lifecycleScope.launch {
            viewModel.showIconPermission.collect {
                if (it) {
                    // Returns from this emission only, so the collector keeps listening while a
                    // permission dialog is already shown.
                    if (alertDialogFragment?.dialog?.isShowing == true) return@collect
                    EventTracker.logEvent("icon_premission", "show")
                    alertDialogFragment = DialogHelper.showPermissionDialog(
                            this@CustomIconsActivity, getString(R.string.shortcut_permission)
                    ) {
                        EventTracker.logEvent("icon_premission", "click")
                        // The flag is set before settings open so the view model can tell, when
                        // the activity resumes, that the user is coming back from the permission
                        // screen.
                        viewModel.startPermissionActivity = true
                        PermissionHelper.openPermissionSettings(this@CustomIconsActivity)
                    }
                    // Clearing the field on dismiss lets the next showIconPermission emission show
                    // a fresh dialog.
                    alertDialogFragment?.dialog?.setOnDismissListener {
                        onPermissionDialogDismiss(this@CustomIconsActivity, it)
                    }
                }
            }
        }
        lifecycleScope.launch {
            customIconAdapter.unlock.collect {
                val result = it.first
                val iconData = it.second
                // Installs only when the unlock succeeded and the row has an app attached; rows
                // without appInfo are skipped.
                if (result && iconData.appInfo != null) {
                    installImg = iconData.img
                    viewModel.installShortCut(this@CustomIconsActivity, iconData)
                }
            }
        }
    }

    /**
     * Order matters: viewModel.activity is set and the adapter built before refreshUi reads the
     * adapter data.
     */
    private fun initView() {
        binding.includeTitle.apply {
            tvTitle.text = getString(R.string.custom_icons)
            flBack.setOnClickListener { showExitDialog() }
        }
        binding.ivAdd.setOnClickListener { onChooseAppClick(this, it) }
        viewModel.activity = this
        initAdapter()
        refreshUi()
        loadAd()
        EventTracker.logEvent("diy_icon", "show")
    }

    /**
     * Destroy errors are swallowed so the banner containers are still hidden; bottomBg is made
     * INVISIBLE, which keeps its space, while the banner view is GONE.
     */
    private fun removeAdBanner() {
        try {
            adBanner?.destroy()
        } catch (ignored: Exception) {
        }
        binding.bottomBg.visibility = View.INVISIBLE
        binding.adBanner.visibility = View.GONE
    }

    /**
     * Subscribers get no ads at all; otherwise the banner collapses when it fails or closes and is
     * attached to binding.adBanner when shown.
     */
    private fun loadAd() {
        if (isSubscribed()) {
            removeAdBanner()
        } else {
            AdManager.showRewardAd(this)
            AdManager.showSplashAd(this)
            AdManager.loadBannerAd(this, AdmBannerSize.small, object : AdListener2() {
                override fun onAdFailed(unitId: String) {
                    removeAdBanner()
                }

                override fun onAdClosed(unitId: String) {
                    removeAdBanner()
                }

                override fun onAdShown(unitId: String) {
                    // The shown banner is fetched by its unit id and kept so removeAdBanner can
                    // destroy it later.
                    adBanner = AdManager.getFirstAdForSlot(unitId)
                    adBanner?.let {
                        AdManager.showNativeAd(this@CustomIconsActivity, it, binding.adBanner)
                    }
                    binding.bottomBg.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Shows the full-screen ad on the main activity from the stack, not on this one, since this
     * activity finishes right after; with no main activity nothing is shown.
     */
    private fun loadInterstitialAd() {
        val mainActivity = ActivityStack.findMainActivity() ?: return
        AdManager.showSplashAdWithListener(mainActivity, object : AdListener2() {
            override fun onAdShown(slotId: String) {
                AdManager.showSplashAdForSlot(mainActivity, slotId)
            }

            override fun onAdFailed(unitId: String) {
                AdManager.showSplashAd(mainActivity)
                // This activity may already be finishing from the exit dialog, so finish is
                // skipped in that case.
                if (isFinishing) return
                try {
                    finish()
                } catch (ignored: Exception) {
                }
            }
        })
    }

    /**
     * Decodes the cropped file at cropSize by cropSize, then stores the file path of the input URI
     * as the row's image; the decoded bitmap itself is not kept.
     */
    private fun setImageUri(uri: Uri, cropSize: Int) {
        BitmapLoadUtils.decodeBitmapInBackground(this, uri, null, cropSize, cropSize, object : BitmapLoadCallback {

            override fun onBitmapLoaded(
                bitmap: Bitmap,
                exifInfo: ExifInfo,
                imageInputUri: Uri,
                outputUri: Uri?
            ) {
                // With no path for the URI the row keeps its previous image and nothing is
                // redrawn.
                val path = FileUtils.getPathFromUri(this@CustomIconsActivity, imageInputUri)
                if (path != null) {
                    // getItemOrNull returns null if customPos is past the end, for example when
                    // rows were deleted meanwhile, so nothing changes then.
                    customIconAdapter.getItemOrNull(customPos)?.apply {
                        img = path
                        customIconAdapter.notifyItemChanged(customPos)
                    }
                }
            }

            override fun onFailure(bitmapWorkerException: Exception) {
            }
        })
    }

    private fun showEditNameDialog() {
        // Nothing is shown once the activity is stopped or finishing, or while the dialog is
        // already up.
        if (isStopped || isFinishing || editNameDialog?.isShowing == true) return

        val builder = CustomDialog.Builder(this)
        val binding = DialogCustomIconEditNameBinding.inflate(LayoutInflater.from(this))
        builder.setView(binding.root)
        builder.themeResId = R.style.Edit_Dialog
        builder.cancelOnTouchOutside = true
        builder.cancelable = true
        builder.setClickListener(R.id.cancel) {
            hideKb(binding.etName)
            editNameDialog?.dismiss()
            EventTracker.logEvent("icon_name", "cancel")

        }
        builder.setClickListener(R.id.ok) { onEditNameOkClick(binding, this, it) }
        // The dialog fills the whole screen; the visible card is positioned by translating
        // rlContainer.
        builder.width = SystemUtils.screenWidth
        builder.height = SystemUtils.getScreenHeight()
        editNameDialog = builder.build()
        val keyboardAdjuster = KeyboardAdjuster(this)
        // Lift the dialog content while the keyboard is shown
        keyboardAdjuster.listener = object : KeyboardAdjuster.OnVisibilityChangedListener {
            override fun onVisibilityChanged(show: Boolean) {
                // With the keyboard shown the card moves up 100 dp, otherwise it rests 30 dp above
                // its layout position.
                binding.rlContainer.translationY =
                        if (show) -SystemUtils.dpToPxFloat(100) else -SystemUtils.dpToPxFloat(30)
            }
        }
        // The field is prefilled with the custom label, falling back to the app name when no label
        // is set.
        customIconAdapter.getItemOrNull(customPos)?.apply {
            binding.etName.setText(label ?: appInfo?.appName)
        }
        // Listeners are set before show so onEditNameShow runs on the first display; dismiss
        // removes the keyboard listener so it does not outlive the dialog.
        editNameDialog?.setOnCancelListener { onEditNameDialogCancel(it) }
        editNameDialog?.setOnDismissListener {
            onEditNameDialogDismiss(keyboardAdjuster, it)
        }
        editNameDialog?.setOnShowListener { onEditNameShow(binding, this, it) }
        editNameDialog?.show()
        EventTracker.logEvent("icon_name", "popup")
    }

    /**
     * skipNextStart is set before leaving for the permission prompt or picker, so the application
     * can treat the return as a continuation and not a fresh start.
     */
    fun pickGallery() {
        ShortCutApplication.holder.application.skipNextStart = true
        if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            pickGalleryWithPermission()
        } else {
            // WRITE is requested along with READ, but only the first result, READ, decides the
            // outcome in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ), REQUEST_PERMISSION_STORAGE
            )
        }
    }

    private fun pickGalleryWithPermission() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable images;
        // failure to start it is ignored, leaving the row unchanged.
        val photoPickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        photoPickerIntent.type = "image/*"
        photoPickerIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        try {
            startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY)
        } catch (ignored: Exception) {
        }
    }

    /**
     * The view model is told of pause and resume with the activity lifecycle.
     */
    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults, which happens when the request is interrupted, counts as a
            // denial.
            REQUEST_PERMISSION_STORAGE -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.READ_EXTERNAL_STORAGE
                )
                // When no rationale should be shown the user has permanently denied, so a dialog
                // explains that access is required; a first plain denial shows nothing.
                if (!shouldShowRequestPermissionRationale) {
                    if (alertDialogFragment?.dialog?.isShowing == true) return
                    val title = getString(R.string.storage_access_required_photo_widget)
                    alertDialogFragment = DialogHelper.showPermissionDialog(this, title)
                    alertDialogFragment?.dialog?.setOnDismissListener {
                        onPermissionDialogDismiss(this@CustomIconsActivity, it)
                    }
                }
            } else {
                // Calling pickGallery again rechecks the permission and, now granted, opens the
                // picker.
                pickGallery()
            }
        }
    }

    /**
     * Routes two results: gallery pick to crop, crop output to the row. Example: RESULT_OK with
     * REQUEST_CROP and a URI applies the image; RESULT_OK with REQUEST_CROP but no output URI
     * falls to the failure toast; UCrop.RESULT_ERROR with data also toasts; any other case returns
     * silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val imageUri = data?.data
        if (Activity.RESULT_OK == resultCode) {
            // toInt truncates, so a conversion of 174.6 gives 174 pixels; the same size bounds
            // both the crop output and the decode.
            val size = SystemUtils.dpToPxFloat(58).toInt()
            if (REQUEST_CODE_GALLERY == requestCode && imageUri != null) {
                startCrop(imageUri, size)
                return
            } else if (requestCode == UCrop.REQUEST_CROP && data != null) {
                val resultUri = UCrop.getOutput(data)
                if (resultUri != null) {
                    setImageUri(resultUri, size)
                    EventTracker.logEvent("edit_crop", "yes", "diy_icon")
                    return
                }
            } else {
                return
            }
        } else if (resultCode != UCrop.RESULT_ERROR || data == null) {
            return
        }
        try {
            Toast.makeText(ShortCutApplication.holder.application, R.string.cropped_failed, Toast.LENGTH_SHORT).show()
        } catch (ignore: Exception) {}
        EventTracker.logEvent("edit_crop", "no", "diy_icon")
    }

    private fun refreshUi() {
        if (customIconAdapter.data.size > 0) {
            binding.rvIcons.visibility = View.VISIBLE
            binding.llEmpty.visibility = View.GONE
        } else {
            binding.rvIcons.visibility = View.GONE
            binding.llEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * Crops to a square PNG of at most size by size pixels into the icon cache directory; the file
     * is named with the current millis so successive crops do not overwrite each other.
     */
    fun startCrop(uri: Uri, size: Int) {
        ShortCutApplication.holder.application.skipNextStart = true
        val dir =  FileUtils.getCacheFile(ShortCutApplication.holder.application, "icon")
        val cropUri = Uri.fromFile(File(dir, System.currentTimeMillis().toString()))
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.PNG)
        UCrop.of(uri, cropUri).withAspectRatio(1f, 1f)
                .withOptions(options)
                .withMaxResultSize(size, size)
                .start(this)
        EventTracker.logEvent("edit_crop", "show", "diy_icon")
    }

    /**
     * Back goes through the same exit confirmation as the toolbar back button, so leaving always
     * asks first.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    private fun showExitDialog() {
        AlertDialog.Builder(this).setMessage(R.string.custom_icon_exit_content)
            .setPositiveButton(R.string.exit) { dialog, _ ->
                dialog.dismiss()
                EventTracker.logEvent("icon_exit", "click")
                // The ad request runs against the main activity before this one finishes.
                loadInterstitialAd()
                finish()
            }.setNegativeButton(R.string.stay) { dialog, _ ->
                EventTracker.logEvent("icon_exit", "stay")
                dialog.dismiss()
            }.setOnCancelListener {
                EventTracker.logEvent("icon_exit", "stay")
            }.show()
        EventTracker.logEvent("icon_exit", "show")
    }

    /**
     * The base class calls this to inflate the layout before initView(savedInstanceState).
     */
    override fun getViewBinding() = ActivityCustomIconsBinding.inflate(layoutInflater)

    /**
     * Saved state is not used; the view is rebuilt the same way every time.
     */
    override fun initView(savedInstanceState: Bundle?) {
        initView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume(this)
    }

    /**
     * The adapter gets its onDestroy call before the activity finishes tearing down.
     */
    override fun onDestroy() {
        customIconAdapter.onDestroy()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun onChooseAppClick(activity: CustomIconsActivity, v: View): Unit = with(activity) {
            EventTracker.logEvent("choose_app", "click")
            // The -1 and "diy_icon" arguments are passed through to showAppListDialog unchanged.
            applistViewModel.showAppListDialog(this, -1, "diy_icon")
        }

        @JvmStatic
        fun onEditNameOkClick(binding: DialogCustomIconEditNameBinding, activity: CustomIconsActivity, v: View): Unit = with(activity) {
            val name = binding.etName.text.toString().trim()
            if (!TextUtils.isEmpty(name)) {
                hideKb(binding.etName)
                customIconAdapter.getItemOrNull(customPos)?.apply {
                    this.label = name
                    customIconAdapter.notifyItemChanged(customPos)
                }
                editNameDialog?.dismiss()
            } else {
                try {
                    Toast.makeText(
                            ShortCutApplication.holder.application,
                            R.string.custom_please_enter_name,
                            Toast.LENGTH_SHORT
                    ).show()
                } catch (ignore: Exception) {
                }
            }
            EventTracker.logEvent("icon_name", "ok")
        }

        @JvmStatic
        fun onPermissionDialogDismiss(activity: CustomIconsActivity, dialog: DialogInterface?) {
            activity.alertDialogFragment = null
        }
        @JvmStatic
        fun onEditNameDialogCancel(dialog: DialogInterface?) {
            EventTracker.logEvent("icon_name", "cancel")
        }

        @JvmStatic
        fun onEditNameDialogDismiss(keyboardAdjuster: KeyboardAdjuster, dialog: DialogInterface?) {
            keyboardAdjuster.removeLayoutListener()
        }

        @JvmStatic
        fun onEditNameShow(binding: DialogCustomIconEditNameBinding, activity: CustomIconsActivity, dialog: DialogInterface?): Unit = with(activity) {
            binding.etName.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
                setSelection(length())
                postDelayed({ showKb(binding.etName) }, 300)
            }
        }
    }
}
