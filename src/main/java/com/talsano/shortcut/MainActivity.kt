/*
 * Hosts the home screen: four bottom tabs (themes, icons, widgets, mine) whose fragments stay
 * alive and are switched by show and hide, plus a VIP promo banner, a bottom banner ad, and
 * privacy and login prompts. onCreate sets up billing and starts the subscription observer, and
 * initView wires the clicks, restores or creates the tab fragments and opens the tab named by the
 * SELECT_TAB extra. swtichFragment updates the tab state and banner, then showFragment shows the
 * chosen fragment and hides the others in one transaction. Subscription state gates the VIP banner
 * and the ad, and onDestroy releases fragments, ad adapters and the shared subscription state.
 */
package com.talsano.shortcut

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.talsano.shortcut.app.guide.HelpComposeActivity
import com.talsano.shortcut.app.icons.fragment.IconsFragment
import com.talsano.shortcut.app.privacy.PrivacyDialogFragment
import com.talsano.shortcut.app.setting.ImagePreviewCallback
import com.talsano.shortcut.app.setting.MineFragment
import com.talsano.shortcut.app.setting.PhotoDialogListeners
import com.talsano.shortcut.app.setting.UploadDialogHolder
import com.talsano.shortcut.app.themes.fragment.ThemesFragment
import com.talsano.shortcut.app.user.dialog.LoginDialogFragment
import com.talsano.shortcut.app.vip.VipActivity
import com.talsano.shortcut.app.vip.VipHomeBannerHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.base.BaseFragment
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.collectJob
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.subscribe.observeSubscriptionState
import com.talsano.shortcut.common.subscribe.subscribedCache
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.databinding.ActivityMainBinding
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.fragment.WidgetsFragment
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R
import com.synovik.mediation.banner.AdmBannerSize
import com.xm.play.billing.Billing
import com.yalantis.ucrop.util.BitmapLoadUtils
import app.login2.LoginManager2
import app.banner.AdBanner
import adlistener.AdListener2
import com.singular.sdk.SingularConfig
import attribution.SingularTracker
import app.privacy.PrivacyHelper
import dagger.hilt.android.AndroidEntryPoint
import dialogs.DialogHelper
import analytics.FacebookLoggerHolder
import kotlinx.coroutines.launch
import app.log.Logger
import sku.SkuList
import analytics.EventTracker

/**
 * Extends the Hilt-generated Hilt_MainActivity directly and implements View.OnClickListener
 * itself, so every view registered in initView and initNavigation is routed through the single
 * onClick below.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity<ActivityMainBinding>(), View.OnClickListener {

    /**
     * The four tab fragments are null until initFragment restores or creates them, and
     * removeFragment sets them back to null in onDestroy; swtichFragment returns early for any tab
     * whose fragment is still null.
     */
    private var mThemesFragment: ThemesFragment? = null
    private var mIconsFragment: IconsFragment? = null
    private var mMineFragment: MineFragment? = null
    private var mWidgetsFragment: WidgetsFragment? = null

    /**
     * lateinit with no assignment in this class, yet onDestroy calls dismiss on it, so something
     * must set it before the activity is destroyed.
     */
    lateinit var widgetDetailDialog: WidgetDetailDialog

    private fun initBillingSdk() {
        val billing = Billing
        // The client is initialised before any SKUs are registered; subscription and in-app SKU
        // lists go in under the "subs" and "inapp" type strings.
        billing.repository.initBillingSdkClient()
        billing.repository.addSkus(SkuList.subs, "subs")
        billing.repository.addSkus(SkuList.inapp, "inapp")
        // Only the in-app SKUs are marked auto-consume, so subscriptions stay owned while one-time
        // purchases are consumed.
        billing.repository.addAutoConsumeSkus(SkuList.inapp)
    }

    /**
     * 底部tabs切换
     *
     * @param selectTab
     */
    private fun swtichFragment(selectTab: String) {
        // The VIP banner is hidden if the user is subscribed, the target tab is MINE or WIDGETS,
        // or the banner was closed; for example, an unsubscribed user opening ICONS with the
        // banner not closed sees it.
        if (isSubscribed() || MINE == selectTab || WIDGETS == selectTab || VipHomeBannerHelper.closed) {
            binding.rlVipBanner.visibility = View.GONE
        } else {
            // 未订阅、非mine/widgets页面且横幅未被关闭时才显示
            binding.rlVipBanner.visibility = View.VISIBLE
        }
        // Each branch picks the target fragment and collects the other three to hide, so the
        // selected tab is never in its own hide list.
        var fragment: BaseFragment<*>? = null
        val fragments: MutableList<Fragment>
        when (selectTab) {
            THEMES -> {
                // The gems guide is only ever made visible here, never hidden, so once shown it
                // stays on for every tab except MINE, which hides it.
                if (showGemsGuide) binding.tvGemsGuide.visibility = View.VISIBLE
                fragment = mThemesFragment
                if (fragment == null) return
                // Exactly one of the four navigation items is marked selected, and the title bar
                // is shown for every tab but MINE.
                binding.llTitle.visibility = View.VISIBLE
                binding.navigationThemes.isSelected = true
                binding.navigationIcons.isSelected = false
                binding.navigationWidgets.isSelected = false
                binding.navigationSetting.isSelected = false
                // After initFragment all four fields are non-null, so this list normally holds
                // three fragments; the null checks only drop fragments that were never set.
                fragments = ArrayList()
                mIconsFragment?.let { fragments.add(it) }
                mWidgetsFragment?.let { fragments.add(it) }
                mMineFragment?.let { fragments.add(it) }
                EventTracker.logEvent("Theme", "show")
            }

            ICONS -> {
                if (showGemsGuide) binding.tvGemsGuide.visibility = View.VISIBLE
                fragment = mIconsFragment
                if (fragment == null) return
                EventTracker.logEvent("Icon", "show")
                binding.llTitle.visibility = View.VISIBLE
                binding.navigationThemes.isSelected = false
                binding.navigationIcons.isSelected = true
                binding.navigationWidgets.isSelected = false
                binding.navigationSetting.isSelected = false
                fragments = ArrayList()
                mThemesFragment?.let { fragments.add(it) }
                mWidgetsFragment?.let { fragments.add(it) }
                mMineFragment?.let { fragments.add(it) }
            }

            WIDGETS -> {
                if (showGemsGuide) binding.tvGemsGuide.visibility = View.VISIBLE
                fragment = mWidgetsFragment
                if (fragment == null) return
                binding.llTitle.visibility = View.VISIBLE
                binding.navigationThemes.isSelected = false
                binding.navigationIcons.isSelected = false
                binding.navigationWidgets.isSelected = true
                binding.navigationSetting.isSelected = false
                fragments = ArrayList()
                mThemesFragment?.let { fragments.add(it) }
                mIconsFragment?.let { fragments.add(it) }
                mMineFragment?.let { fragments.add(it) }
                EventTracker.logEvent("Widget", "show")
            }

            MINE -> {
                // MINE hides the gems guide unconditionally, whatever showGemsGuide is.
                binding.tvGemsGuide.visibility = View.GONE
                fragment = mMineFragment
                if (fragment == null) return
                binding.llTitle.visibility = View.GONE
                binding.navigationThemes.isSelected = false
                binding.navigationIcons.isSelected = false
                binding.navigationWidgets.isSelected = false
                binding.navigationSetting.isSelected = true
                fragments = ArrayList()
                mIconsFragment?.let { fragments.add(it) }
                mWidgetsFragment?.let { fragments.add(it) }
                mThemesFragment?.let { fragments.add(it) }
            }

            else -> return
        }
        // fragment is non-null here because every branch returned when its field was null.
        showFragment(fragment, fragments)
    }

    /**
     * 被选中的Fragment，其他的Fragment都会被hide
     *
     * @param selectedFragment
     */
    private fun showFragment(
        selectedFragment: Fragment,
        otherFragments: List<Fragment>?
    ) {
        // If the fragment manager cannot be obtained the method returns without touching any
        // fragment.
        val manager: FragmentManager? = try {
            supportFragmentManager
        } catch (e: Exception) {
            return
        }
        try {
            val transaction = manager?.beginTransaction()
            // A fragment already in the manager is just shown; otherwise it is added under its
            // class name, the same tag initFragment uses to find it again after recreation.
            if (selectedFragment.isAdded) {
                transaction?.show(selectedFragment)
            } else {
                transaction?.add(
                    R.id.fragmentContainer,
                    selectedFragment,
                    selectedFragment.javaClass.name
                )?.show(selectedFragment)
            }
            // 隐藏其他fragment
            if (otherFragments != null && !otherFragments.isEmpty()) {
                for (f in otherFragments) {
                    transaction!!.hide(f)
                }
                // commitAllowingStateLoss avoids the exception a plain commit throws after
                // onSaveInstanceState, and executePendingTransactions applies the change at once
                // instead of on a later main-loop pass.
                transaction!!.commitAllowingStateLoss()
                manager!!.executePendingTransactions()
            }
        } catch (e: Exception) {
            // 防止activity销毁后操作fragment异常
        }
    }

    /**
     * adBanner is the ad currently shown, used by removeAdBanner to destroy it; adRetryCount
     * counts failed loads over the activity's lifetime and is never reset.
     */
    private var adBanner: AdBanner<*>? = null
    private var adRetryCount = 0
    private fun loadAdBanner() {
        AdManager.loadBannerAd(
            this, AdmBannerSize.small,
            object : AdListener2() {
                override fun onAdFailed(unitId: String) {
                    // A failed load is retried only while the count is below 3, a network is
                    // connected and the user is not subscribed; for example, failures with a
                    // network raise the count 0 to 1 to 2 to 3, and the fourth failure falls
                    // through to removeAdBanner.
                    if (adRetryCount < 3) {
                        var info: NetworkInfo? = null
                        try {
                            // A failure looking up connectivity leaves info null, which counts as
                            // no network and ends retries.
                            info = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                        } catch (e: Exception) {
                        }
                        val networkAvailable = info != null && info.isConnected
                        if (networkAvailable && !isSubscribed()) {
                            adRetryCount++
                            loadAdBanner()
                            return
                        }
                    }
                    // Reached when retries are used up, when offline or when subscribed, so a
                    // failed banner never leaves the bottom background visible.
                    removeAdBanner()
                }

                override fun onAdLoaded(unitId: String) {
                    // The subscription is checked again on load because it can change while the
                    // request is in flight; a subscribed user gets the banner removed instead of
                    // shown.
                    if (isSubscribed()) {
                        removeAdBanner()
                    } else {
                        adBanner = AdManager.getFirstAdForSlot(unitId)
                        adBanner?.let {
                            // 显示广告
                            AdManager.showNativeAd(
                                this@MainActivity,
                                it,
                                binding.adBanner,
                            )

                            // The bottom background is shown only once an ad was actually found
                            // for the slot.
                            binding.bottomBg.visibility = View.VISIBLE
                        }
                    }
                }
            }
        )
    }

    private fun removeAdBanner() {
        try {
            adBanner?.destroy()
            // INVISIBLE rather than GONE keeps the bottom area's layout space while hiding it.
            binding.bottomBg.visibility = View.INVISIBLE
            binding.adBanner.removeAllViews()
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun removeFragment() {
        try {
            val manager = supportFragmentManager
            val builder = manager.beginTransaction()
            // All four tab fragments are removed in one transaction, and commitNow applies it
            // synchronously before the method returns.
            mThemesFragment?.let { builder.remove(it) }
            mIconsFragment?.let { builder.remove(it) }
            mMineFragment?.let { builder.remove(it) }
            mWidgetsFragment?.let { builder.remove(it) }
            builder.commitNow()
        } catch (ignore: Exception) {
        } finally {
            // The fields are cleared in finally, so they become null even if the transaction
            // throws.
            mThemesFragment = null
            mIconsFragment = null
            mMineFragment = null
            mWidgetsFragment = null
        }
    }

    private fun initNavigation() {
        // All four tabs share this activity as listener and are told apart by view id in onClick.
        binding.navigationThemes.setOnClickListener(this)
        binding.navigationIcons.setOnClickListener(this)
        binding.navigationWidgets.setOnClickListener(this)
        binding.navigationSetting.setOnClickListener(this)
    }


    private fun initFragment(savedInstanceState: Bundle?) {
        // After recreation the manager has already restored the fragments, so they are looked up
        // by the class-name tags showFragment added them with; creating new ones instead would put
        // duplicates in the container.
        if (savedInstanceState != null) {
            // 如果存在，就取出来
            mThemesFragment = supportFragmentManager.findFragmentByTag(
                ThemesFragment::class.java.name
            ) as ThemesFragment?
            mIconsFragment = supportFragmentManager.findFragmentByTag(
                IconsFragment::class.java.name
            ) as IconsFragment?
            mWidgetsFragment = supportFragmentManager.findFragmentByTag(
                WidgetsFragment::class.java.name
            ) as WidgetsFragment?
            mMineFragment = supportFragmentManager.findFragmentByTag(
                MineFragment::class.java.name
            ) as MineFragment?
        }
        // Any fragment not restored, or every fragment on a first launch, is created fresh but not
        // added until showFragment is called for it.
        if (mThemesFragment == null) mThemesFragment = ThemesFragment()

        if (mIconsFragment == null) mIconsFragment = IconsFragment()
        if (mWidgetsFragment == null) mWidgetsFragment = WidgetsFragment()
        if (mMineFragment == null) mMineFragment = MineFragment()

        // The starting tab comes from the SELECT_TAB extra and defaults to THEMES; an unknown
        // value matches no branch and no tab is shown.
        val selectTab: String = intent?.getStringExtra(SELECT_TAB) ?: THEMES

        when (selectTab) {
            THEMES -> {
                swtichFragment(THEMES)
            }
            ICONS -> {
                swtichFragment(ICONS)
            }
            WIDGETS -> {
                swtichFragment(WIDGETS)
            }
            MINE -> {
                swtichFragment(MINE)
            }
            else -> {

            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Both events are logged on every call, before any view setup.
        EventTracker.logEvent("home", "enter")
        EventTracker.logEvent("subs_entry", "show")
        initNavigation()
        initFragment(savedInstanceState)
        // Called after the fragments are set up; on the path shown, the privacy choice is what
        // leads to the login check.
        showPrivacyDialog()
        binding.ivCustom.setOnClickListener(this)
        binding.ivCustom.setImageResource(R.drawable.icon_help)

        binding.rlVipBanner.setOnClickListener(this)
        binding.ivVipBannerClose.setOnClickListener(this)
        binding.vipLottie.setOnClickListener(this)

        // The banner ad is requested once here, and further requests come only from retries in
        // onAdFailed.
        loadAdBanner()
    }

    /**
     * 隐私弹窗 - 监听用户选择，决定是否弹出登录窗口
     */
    private fun showPrivacyDialog() {
        val helper = PrivacyHelper
        // When the privacy dialog is not needed this returns at once, and checkAndShowLoginDialog
        // is not reached from here.
        if (!helper.shouldShowPrivacy(this, false)) return

        helper.showPrivacyDialog(supportFragmentManager, object : PrivacyDialogFragment.PrivacyListener {
            override fun onPrivacyChoice(agreed: Boolean) {
                // Only a refusal stores "privacy_has_show" as true, and the login check runs after
                // either choice.
                if (!agreed) {
                    // 不同意：用户明确不同意隐私协议，后续不显示
                    PrefsUtils.putBoolean("privacy_has_show", true)
                }
                // 任意选择后都判断是否弹登录窗口
                checkAndShowLoginDialog()
            }
        })
    }

    private fun checkAndShowLoginDialog() {
        // The remote flag enables login only when its value is exactly "1"; the default "0", and
        // any other value, keep it off.
        val showSwitch = RemoteConfigRepository.getString("user_login_show", "0") == "1"
        var loggedIn = false
        if (showSwitch) {
            // Double-checked locking creates the shared LoginManager2 only when the instance is
            // null, so concurrent callers end up with one instance.
            if (LoginManager2.instance == null) {
                synchronized(LoginManager2::class.java) {
                    if (LoginManager2.instance == null) {
                        LoginManager2.instance = LoginManager2()
                    }
                }
            }
            loggedIn = LoginManager2.instance?.isSignedIn() == true
        }
        // The login dialog is shown only when the flag is on and the user is not signed in; with
        // the flag off, sign-in state is never checked.
        val shouldShow = showSwitch && !loggedIn
        if (shouldShow) {
            LoginDialogFragment().showDialog(supportFragmentManager)
        }
    }

    override fun getViewBinding(): ActivityMainBinding {
        return ActivityMainBinding.inflate(layoutInflater)
    }

    override fun getSource(): String {
        return "home"
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called; back is handled entirely by ActivityStack.finishAll.
        ActivityStack.finishAll()
    }

    override fun onClick(view: View?) {

        // A null view or an unmatched id does nothing.
        when (view?.id) {
            // 点击切换底部导航栏
            R.id.navigationThemes -> {
                EventTracker.logEvent("Theme", "click")
                swtichFragment(THEMES)
            }

            R.id.navigationIcons -> {
                EventTracker.logEvent("Icon", "click")
                swtichFragment(ICONS)
            }

            R.id.navigationWidgets -> {
                EventTracker.logEvent("Widget", "click")
                swtichFragment(WIDGETS)
            }

            R.id.navigationSetting -> {
                EventTracker.logEvent("Mine", "click")
                swtichFragment(MINE)
            }

            R.id.ivCustom -> {
                // 打开帮助页面
                HelpComposeActivity.launch(this, "home_list")
            }

            // The lottie entry and the banner open the same VIP screen but pass different sources,
            // "home" and "home_banner".
            R.id.vipLottie -> {
                EventTracker.logEvent("subs_entry", "click")
                VipActivity.start(this, "home")
            }
            R.id.rlVipBanner -> {
                EventTracker.logEvent("home_subs", "click")
                // 跳转VIP页面
                VipActivity.start(this, "home_banner")
            }
            R.id.ivVipBannerClose -> {
                EventTracker.logEvent("home_subs", "close")
                // 关闭
                VipHomeBannerHelper.animateVisibility(binding.rlVipBanner, false)
                VipHomeBannerHelper.close()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Billing is initialised and the subscription observer launched before super.onCreate
        // runs; lifecycleScope is usable here because the activity's lifecycle exists from
        // construction.
        initBillingSdk()
        // 启动订阅监听
        lifecycleScope.launch { observeSubscriptionState(SkuList.subs) }

        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // The idle handler is added after super.onPostCreate, so the deferred work in
        // ServiceStarterIdleHandler waits until the main queue has no pending messages.
        super.onPostCreate(savedInstanceState)
        // 主线程空闲时再初始化 Singular 和 Facebook 统计
        Looper.myQueue().addIdleHandler(ServiceStarterIdleHandler(this, 0))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picked images are handled only while the upload dialog exists and is showing; otherwise
        // the result is dropped.
        val dialog = UploadDialogHolder.dialog ?: return
        if (!dialog.isShowing) return

        val sourceUri = data?.data
        // Only a successful result for request 1002 that carries a URI is decoded, scaled to the
        // small widget size, with ImagePreviewCallback receiving the bitmap.
        if (resultCode == RESULT_OK && 1002 == requestCode && sourceUri != null) {
            val widgetDimensions = WidgetManager.getWidgetDimensions(WidgetSize.SMALL)
            BitmapLoadUtils.decodeBitmapInBackground(
                this,
                sourceUri,
                null,
                widgetDimensions.first,
                widgetDimensions.second,
                ImagePreviewCallback(this) // Uri 转 Bitmap
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are ignored unless an upload is pending.
        if (!UploadDialogHolder.isPending()) return
        when (requestCode) {
            // 存储权限请求
            1001 -> {
                // A grant on request 1001 opens the gallery directly; an empty grantResults array,
                // as when the request is cancelled, counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UploadDialogHolder.openGallery(this)
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val dialogFragment = UploadDialogHolder.dialogFragment

                    // A permission dialog is shown only when none is already showing, so repeated
                    // denials do not stack dialogs.
                    if (dialogFragment?.dialog?.isShowing != true) {
                        DialogHelper.showPermissionDialog(this, getString(R.string.storage_access_required_photo_widget)).also {
                            UploadDialogHolder.dialogFragment = it
                            // The new dialog replaces the one stored in UploadDialogHolder and
                            // gets the shared photo dismiss listener.
                            it.dialog?.setOnDismissListener(PhotoDialogListeners.dismissListener)
                        }
                    }
                }
            }
        }
    }

    override fun subscribeStateChange(subscribed: Boolean) {
        super.subscribeStateChange(subscribed)
        // Only a change to subscribed removes the ad; losing the subscription does not reload it.
        if (subscribed) {
            removeAdBanner()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // removeFragment runs after super.onDestroy and commits synchronously with commitNow.
        removeFragment()
        widgetDetailDialog.dismiss()
        // Clearing subscribedCache and cancelling collectJob ends the subscription observation
        // started in onCreate.
        subscribedCache = null
        collectJob?.cancel()

        // 释放广告缓存
        AdManager.initAndGetSdk()?.let { cache ->
            cache.sdk!!.adapters!!.forEach { adapter ->
                adapter.destroy()
            }
            Logger.log("clear cache")
        }
    }

    companion object {
        /**
         * These strings are both the values of the SELECT_TAB extra and the keys swtichFragment
         * matches, so the two must stay equal.
         */
        const val THEMES = "themes"
        const val ICONS = "icons"
        const val MINE = "mine"
        const val WIDGETS = "widgets"
        const val SELECT_TAB = "select_tab"

        /** Starts Singular and the Facebook SDK once the home screen is idle (ServiceStarterIdleHandler kind 0). */
        @JvmStatic
        fun initAnalytics(activity: MainActivity): Boolean {
            // Singular is initialised with the application context, configured with the Facebook
            // app id from resources.
            val application = activity.applicationContext

            try {
                val config = SingularConfig()
                config.facebookAppId = application.getString(R.string.facebook_app_id)
                SingularTracker.init(application, config)
            } catch (e: Exception) {
                // A Singular failure is only logged, so the Facebook setup below still runs.
                val message = e.message ?: e.javaClass.simpleName
                Log.e("Singular", "Singular init failed: $message")
            }

            // 确保 FB SDK 已初始化
            if (!FacebookSdk.isInitialized()) {
                // The SDK is initialised only if not already done, and any exception is swallowed,
                // so the logger below is created either way.
                try {
                    FacebookSdk.sdkInitialize(activity.applicationContext)
                } catch (ignored: Exception) {
                }
            }
            // The logger gets the activity context while Singular above gets the application context.
            FacebookLoggerHolder.logger = AppEventsLogger.newLogger(activity)
            // The result is always false, whatever happened during initialisation.
            return false
        }
    }
}
