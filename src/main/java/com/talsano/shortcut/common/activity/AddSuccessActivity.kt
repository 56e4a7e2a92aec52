/*
 * Shows a result screen after a wallpaper, icon or widget has been applied, choosing its preview
 * from the extras that startWidget or startImage put in the launching intent. initView reads those
 * extras through initPreview first, then uses the resulting source to decide whether the rate
 * dialog appears. It also rolls a remote-config percentage to decide whether a full-screen ad is
 * requested on entry, and again when leaving through back(). When the entry ad is skipped, closed
 * or fails, a VIP dialog appears unless the rate dialog was shown. A native ad is rendered into
 * adContainer in parallel, and its reference and its button's pulse animator are kept in fields so
 * back() and onDestroy can cancel and release them.
 */
package com.talsano.shortcut.common.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.icons.fragment.RateDialogFragment
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.common.utils.AdUtils
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.WrapperLinearLayoutManager
import com.talsano.shortcut.databinding.ActivityAddSuccessBinding
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize

import app.shortcut.RateGuideChecker
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig

import adlistener.AdListener2

import analytics.EventTracker

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import com.magicwidget.themepack.iconchanger.allfree.R

class AddSuccessActivity : BaseActivity<ActivityAddSuccessBinding>() {

    /**
     * Holds the wallpaper case only until initPreview overwrites it from the intent; the rate
     * check in initView and every logged event name read it after that.
     */
    var source = "wall"
    /**
     * When true, back() reopens MainActivity on its widgets tab before this screen finishes.
     */
    private var gotoMain = false
    /**
     * Percent thresholds for the enter and back ad rolls in loadInterstitialAd; initAb replaces
     * both with remote-config values before the first roll.
     */
    private var enterProbability = 30L
    private var backProbability = 30L

    /**
     * Pulse animator on the native ad button, created in loadNativeAd and cancelled by back(),
     * onDestroy and cancelAnimator.
     */
    @JvmField
    var mAnimator : Animator? = null
    var lottieAnimator : ValueAnimator? = null
    /**
     * Native ad kept after rendering so onDestroy can destroy it.
     */
    @JvmField
    var mADMNativeAD : NativeAd2<*>? = null

    companion object {

        const val WIDGET: String = "widget"
        const val EDIT_WIDGET: String = "edit_widget"
        const val WALL: String = "wall"
        const val ICON: String = "icon"

        private const val SOURCE: String = "source"
        private const val IMG_URL: String = "img_url"

        const val SIZE: String = "size"
        const val GOTOMAIN: String = "gotoMain"

        /**
         * A null or empty source falls back to WIDGET, so results are logged as "widget_result"
         * unless a caller passes another value such as EDIT_WIDGET; size is an ordinal that
         * getWidgetSize maps back to a WidgetSize.
         */
        fun startWidget(activity: Activity, widgetInfo: WidgetInfo, size: Int, source: String? = null,gotoMain:Boolean = false) {
            val intent = Intent(activity, AddSuccessActivity::class.java)
            var src = source
            if (TextUtils.isEmpty(source)) {
                src = WIDGET
            }
            intent.putExtra(SOURCE, src)
            intent.putExtra(GOTOMAIN, gotoMain)

            intent.putExtra(WIDGET, widgetInfo)

            intent.putExtra(SIZE, size)
            activity.startActivity(intent)
        }

        /**
         * The image URL extra is only added when it is non-null; a null source is still put, and
         * initPreview's getString(SOURCE, WIDGET) then reads it as WIDGET.
         */
        fun startImage(activity: Activity, source: String?, imgUrl: String?) {
            val intent = Intent(activity, AddSuccessActivity::class.java)
            intent.putExtra(SOURCE, source)
            if (imgUrl != null) {
                intent.putExtra(IMG_URL, imgUrl)
            }
            activity.startActivity(intent)
        }

        /** The OK button's click, for listeners that hold the activity. */
        @JvmStatic
        fun onOkClick(activity: AddSuccessActivity, view: View) {
            // callOnClick runs the listener attached in initView directly, without press feedback
            // or an accessibility click event.
            activity.binding.btnOK.callOnClick()
        }

        /** The follow button's click, for listeners that hold the activity. */
        @JvmStatic
        fun onTiktokClick(activity: AddSuccessActivity, view: View) {
            // Runs the listener set in initObserves, even while initPreview has that view hidden.
            activity.binding.lvTiktok.callOnClick()
        }
    }

    override fun getViewBinding() = ActivityAddSuccessBinding.inflate(layoutInflater)

    /**
     * initPreview must run before the isIcon check because it loads source from the intent, and
     * initAb must run before loadInterstitialAd so the enter roll uses the remote-config odds.
     */
    override fun initView(savedInstanceState: Bundle?) {
        initAb()
        initPreview()
        loadNativeAd(binding.adContainer)
        binding.btnOK.setOnClickListener {
            VipDialogHelper.dismissIfShowing()
            back()
        }
        binding.ivBack.setOnClickListener {
            VipDialogHelper.dismissIfShowing()
            back()
        }
        // Icon results never ask for a rating; for other sources the checker is told whether this
        // is a wallpaper result.
        val isIcon = ICON == source
        val rating = if (isIcon) false else {
            RateGuideChecker.shouldShowRateGuide(WALL == source)
        }
        showRateDialog(rating)
        // Passing rating as withinProtection keeps the VIP dialog from stacking on the rate dialog
        // when the enter roll completes.
        loadInterstitialAd(true,rating)
    }

    override fun initObserves() {
        // A click cancels any progress animation and parks the Lottie view at progress 0.1 before
        // leaving the app.
        binding.lvTiktok.setOnClickListener {
            EventTracker.logEvent("follow", "click")
            lottieAnimator?.cancel()
            lottieAnimator = null
            binding.lvTiktok.progress = 0.1f
            val packageManager: PackageManager = getPackageManager()
            val uri =
                Uri.parse("https://www.tiktok.com/@sample_studio")
            val tiktokIntent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to one package makes resolveActivity return null when that
            // app isn't installed, and the same profile then opens through SystemUtils.openUrl
            // instead.
            tiktokIntent.setPackage("com.zhiliaoapp.musically")
            if (tiktokIntent.resolveActivity(packageManager) != null) {
                tiktokIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(tiktokIntent)
            } else {
                val uri1 =
                    "https://www.tiktok.com/@sample_studio"
                SystemUtils.openUrl(this, uri1)
            }
        }
        binding.lvTiktok.stateListAnimator
    }

    private fun initPreview() {
        if ("christmas" == "themepack") {
            binding.ivTree.visibility = View.VISIBLE
            binding.ivHat.visibility = View.VISIBLE
        } else {
            binding.ivTree.visibility = View.GONE
            binding.ivHat.visibility = View.GONE
        }
        binding.lvTiktok.visibility = View.GONE

        // Both horizontal margins become 35dp only if the button's layout params support margins;
        // the params are reassigned so the change is laid out.
        if (binding.btnOK.layoutParams is ViewGroup.MarginLayoutParams) {
            val marginParams =
                binding.btnOK.layoutParams as ViewGroup.MarginLayoutParams
            marginParams.marginEnd = SystemUtils.dpToPxFloat(35).toInt()
            marginParams.marginStart = SystemUtils.dpToPxFloat(35).toInt()
            binding.btnOK.layoutParams = marginParams
        }

        val intent = getIntent()
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // getString with a default returns WIDGET when the key is missing or mapped to
                // null.
                source = bundle.getString(SOURCE, WIDGET)
                gotoMain = bundle.getBoolean(GOTOMAIN)
                val imgUrl = bundle.getString(IMG_URL)
                // The event name is built from the source, e.g. "wall_result".
                EventTracker.logEvent("${source}_result", "show")
                if (!TextUtils.isEmpty(imgUrl)) {
                    val requestBuilder: RequestBuilder<Drawable>
                    val targetWidth: Int
                    val targetHeight: Int
                    val imgView: ImageView
                    if (WALL == source) {
                        binding.tvSuccess.setText(getString(R.string.set_up_successfully))
                        // Wallpaper previews are sized to 58% of screen width with a 2:3 aspect;
                        // on a 1080px-wide screen that is 626 by 939 pixels.
                        targetWidth = (SystemUtils.screenWidth * 0.58).toInt()
                        targetHeight = (targetWidth * 1.5f).toInt()
                        // Both image requests bypass Glide's memory cache, so the decoded preview
                        // is neither read from nor kept in it.
                        requestBuilder = Glide.with(this).load(imgUrl).transition(
                            if (MemoryUtils.isLowMemory(this)) {
                                GenericTransitionOptions.withNoTransition()
                            } else {
                                DrawableTransitionOptions.withCrossFade()
                            }
                        ).placeholder(R.color.placeholder_color).override(targetWidth, targetHeight)
                            .skipMemoryCache(true)
                        imgView = binding.ivWallpaper
                    } else if (ICON == source) {
                        binding.tvSuccess.setText(getString(R.string.install_successfully))
                        requestBuilder = Glide.with(this).load(imgUrl)
                            .placeholder(R.color.placeholder_color).skipMemoryCache(true)
                        imgView = binding.ivIcon
                    } else {
                        // Any other source that has an image URL leaves initPreview here, without
                        // changing the success text or loading anything.
                        return
                    }
                    requestBuilder.into(imgView)
                } else if (ICON == source) {
                    // Animation errors are swallowed, but the Lottie view is still made visible
                    // afterwards.
                    try {
                        binding.tvSuccess.setText(getString(R.string.install_successfully))
                        binding.lottieSuccess.setAnimation("add_success.json")
                        binding.lottieSuccess.playAnimation()
                    } catch (e: Exception) {
                        //no-op
                    }
                    binding.lottieSuccess.visibility = View.VISIBLE
                } else {
                    // Widget path: size defaults to 1 when absent, and the success text is set
                    // even when no WidgetInfo was passed, in which case the list stays hidden.
                    val widgetInfo = bundle.getParcelable<WidgetInfo>(WIDGET)
                    val size = bundle.getInt(SIZE, 1)
                    if (widgetInfo != null) {
                        // The adapter holds a single-item list built from this one WidgetInfo,
                        // labeled "add_success".
                        val adapter by lazy { WidgetAdapter(getWidgetSize(size), "add_success") }
                        adapter.setList(arrayOf(widgetInfo).toList())
                        binding.rvWidget.setHasFixedSize(true)
                        binding.rvWidget.adapter = adapter
                        binding.rvWidget.layoutManager = WrapperLinearLayoutManager(this)
                        // The 5dp top padding on the success text is applied only when the widget
                        // list is shown.
                        binding.tvSuccess.setPadding(0, SystemUtils.dpToPx(5), 0, 0)
                        binding.rvWidget.visibility = View.VISIBLE
                    }
                    binding.tvSuccess.setText(getString(R.string.save_successfully))
                }
            }
        }
    }

    /**
     * Shared exit path for the OK button, the back icon and onBackPressed.
     */
    private fun back() {
        // Stops the pulse animator before finishing; nulling it leaves nothing for onDestroy's
        // cancelAnimator to stop.
        mAnimator.let {
            if (it != null) {
                if (it.isRunning()) {
                    it.cancel()
                }
            }
        }
        mAnimator = null
        EventTracker.logEvent("${source}_result", "back")
        if (gotoMain) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("select_tab", "widgets")
            startActivity(intent)
        }
        // The back roll uses backProbability, and because isEnter is false it never shows the VIP
        // dialog; it is requested before finish() and is hosted by the main activity, not this
        // one.
        loadInterstitialAd(false)
        finish()
    }

    override fun onBackPressed() {
        // While the VIP dialog is showing, a back press only dismisses it and the screen stays.
        if (VipDialogHelper.dismissIfShowing()) {
            return
        }
        back()
    }

    override fun onDestroy() {
        // All cleanup steps share one try, so an exception skips the remaining steps, but finally
        // still clears the ad reference and super.onDestroy() still runs.
        try {
            if (VipDialogHelper.isDialogShowing()) {
                VipDialogHelper.dismissDialog()
            }
            lottieAnimator?.cancel()
            lottieAnimator = null
            cancelAnimator()

            mADMNativeAD?.destroy()
            binding.adContainer.removeAllViews()
        } catch (throwable: Exception) {
            //no-op
        } finally {
            mADMNativeAD = null
        }

        super.onDestroy()
    }

    private fun cancelAnimator() {
        // Listeners are removed first so cancelling delivers no end or cancel callbacks to them.
        mAnimator?.removeAllListeners()
        mAnimator?.cancel()
        mAnimator = null
    }

    private fun initAb() {
        // Low-RAM devices read separate remote-config keys that default to 30 percent; other
        // devices default to 50.
        if (MemoryUtils.isLowRamDevice(this)) {
            enterProbability = RemoteConfigRepository.getLong(
                "lowMemory_resultEnter_inter",
                30L
            )
            backProbability = RemoteConfigRepository.getLong(
                "lowMemory_resultBack_inter",
                30L
            )
        } else {
            enterProbability =
                RemoteConfigRepository.getLong("resultEnter_inter_show", 50L)
            backProbability =
                RemoteConfigRepository.getLong("resultBack_inter_show", 50L)
        }
    }

    private fun loadInterstitialAd(isEnter: Boolean, withinProtection: Boolean = false) {
        // random() over 0..100 is inclusive, so there are 101 outcomes; with a probability of 30
        // the ad is requested for values 0 to 29, about 29.7 percent of the time, and a
        // probability of 0 never requests one.
        val showProbability = (0..100).random()
        val probability = if (isEnter) enterProbability else backProbability
        if (showProbability < probability) {
            // With no main activity in the stack the method returns here, and neither an ad nor
            // the VIP dialog is shown.
            val activity = ActivityStack.findMainActivity()?:return
            AdManager.showSplashAdWithListener(
                activity,
                object : AdListener2(){
                    // After the ad closes, the manager is asked to show again on the main
                    // activity; the VIP dialog follows only for the entry roll outside rating
                    // protection.
                    override fun onAdClosed(slotId: String) {
                        AdManager.showSplashAd(activity)
                        if (isEnter && !withinProtection) {
                            VipDialogHelper.show(this@AddSuccessActivity,source)
                        }
                    }

                    override fun onAdFailed(slotId: String) {
                        if (isEnter && !withinProtection) {
                            VipDialogHelper.show(this@AddSuccessActivity,source)
                        }
                    }

                    // A loaded slot is shown immediately on the main activity.
                    override fun onAdLoaded(slotId: String) {
                        AdManager.showSplashAdForSlot(activity, slotId)
                    }
                }
            )
        } else {
            // When the roll skips the ad, the entry VIP dialog shows at once.
            if (isEnter && !withinProtection) {
                VipDialogHelper.show(this@AddSuccessActivity,source)
            }
        }
    }

    /**
     * Requests the "detailNative" slot; a failure hides the container, and a successful load
     * renders the first ad from that slot into it.
     */
    private fun loadNativeAd(flAdContainer: FrameLayout) {
        val context = flAdContainer.context
        AdManager.showInterstitialAdWithListener(
            context,
            "detailNative",
            object : AdListener2() {
                override fun onAdFailed(slotId: String) {
                    flAdContainer.visibility = View.GONE
                }

                override fun onAdLoaded(slotId: String) {
                    // The load can finish after the screen is gone; returning here avoids touching
                    // destroyed views.
                    if (this@AddSuccessActivity.isDestroyed) {
                        return
                    }
                    val nativeAd = AdManager.getFirstInterstitialAd(slotId)
                    if (nativeAd != null) {
                        this@AddSuccessActivity.mADMNativeAD = nativeAd
                        if (mADMNativeAD == null) {
                            flAdContainer.visibility = View.GONE
                        } else {
                            // Both configs use the same view ids, so the ad_button lookup below
                            // finds the button in whichever of the two layouts was rendered.
                            val admobAdStyle = NativeAdConfig(NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_admob_go_top).apply {
                                network = "admob"
                                mediaViewId = R.id.media_view
                                buttonId = R.id.ad_button
                                iconId = R.id.ad_icon
                                titleId = R.id.ad_title
                                descId = R.id.ad_desc
                            })

                            val applovinAdStyle = NativeAdConfig(NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_applovin_go_top).apply {
                                network = "applovin"
                                mediaViewId = R.id.media_view
                                buttonId = R.id.ad_button
                                iconId = R.id.ad_icon
                                titleId = R.id.ad_title
                                descId = R.id.ad_desc
                            })

                            val adStyles = arrayListOf(admobAdStyle,applovinAdStyle)
                            AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(flAdContainer.context,nativeAd,flAdContainer,adStyles)

                            //Modify ad button
                            val adButton = flAdContainer.findViewById<AppCompatButton>(R.id.ad_button)
                            // The button text is replaced after rendering, so this has to follow
                            // renderNativeAd.
                            adButton.text = "GO"
                            val layoutParams = adButton.layoutParams
                            // Ads that AdUtils reports as not Meta or Facebook get a full-width
                            // button with a pulse animation stored in mAnimator; the others keep a
                            // fixed 163dp width.
                            if (mADMNativeAD != null && AdUtils.isNotMetaOrFacebookAd(mADMNativeAD!!)) {
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                                val containerLayout = flAdContainer.findViewById<FrameLayout>(R.id.flAdButton)
                                mAnimator = AdUtils.createPulseAnimator(containerLayout)
                                mAnimator?.start()
                            } else {
                                layoutParams.width = SystemUtils.dpToPxFloat(163).toInt()
                            }
                            adButton.layoutParams = layoutParams

                            flAdContainer.visibility = View.VISIBLE
                        }
                    }
                    // Called after every load callback that reaches here, whether or not an ad was
                    // taken from the slot.
                    AdManager.showInterstitialAd(flAdContainer.context, "detailNative")
                }
            })
    }

    /**
     * Only a true rating shows the dialog, and the "show_rate_guide" preference is then set to
     * true.
     */
    fun showRateDialog(rating: Boolean) {
        if (rating) {
            val rateDialogFragment = RateDialogFragment()
            rateDialogFragment.showDialog(supportFragmentManager, "rate")
            PrefsUtils.putBoolean("show_rate_guide", true)
        }
    }

    private fun startLottieAnimator() {
        val mAnimator = lottieAnimator
        if (mAnimator != null && mAnimator.isRunning()) {
            return
        }
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        lottieAnimator = valueAnimator
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.duration = 3000L
        valueAnimator.repeatCount = 2
        valueAnimator.addUpdateListener { animation->
            binding.lvTiktok.setProgress(animation.animatedValue as Float)
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                binding.lvTiktok.progress = 0.1f
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        valueAnimator.start()
    }

    /**
     * Matches the stored ordinal against SMALL and MEDIUM; any other value, including out-of-range
     * ones, falls back to LARGE.
     */
    fun getWidgetSize(size: Int): WidgetSize {
        if (size == WidgetSize.SMALL.ordinal) return WidgetSize.SMALL
        if (size == WidgetSize.MEDIUM.ordinal) return WidgetSize.MEDIUM
        return WidgetSize.LARGE
    }
}
