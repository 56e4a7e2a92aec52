/*
 * Runs a subscription paywall that shows week, month and year plans, lets the user pick one, and
 * starts the purchase for the picked plan. initView wires the clicks and shows fixed placeholder
 * prices, which the three price collectors later replace with prices from Billing.repository. The
 * shared index field links the plan buttons, the continue button and the subscription observer. On
 * success, the observer reports revenue for the selected plan, returns RESULT_OK and closes. An
 * endless ValueAnimator pulses the continue button, cycles its background and scrolls the image
 * carousel one pixel per frame until onDestroy cancels it.
 */
package com.talsano.shortcut.app.vip

import analytics.EventTracker
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ktx.immersionBar
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.WrapperLinearLayoutManager
import com.talsano.shortcut.databinding.ActivityVipBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import com.xm.play.billing.Billing
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import analytics.FacebookLoggerHolder
import attribution.SingularTracker
import sku.SkuList
import java.math.BigDecimal
import java.util.Currency

@AndroidEntryPoint
class VipActivity : BaseActivity<ActivityVipBinding>(), View.OnClickListener {

    /**
     * Lets tvVipTips scroll inside a scrolling parent: on down and move the parent is told not to
     * intercept, and on up it may intercept again. Returning false passes the event on to the
     * TextView, so its scrolling movement method still works.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener = View.OnTouchListener { view: View, event: MotionEvent ->
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                view.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP -> {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        false
    }

    /**
     * Entry point name read from the intent in initView, falling back to HOME; it tags the
     * analytics events of this screen.
     */
    private lateinit var source: String

    /**
     * Kept so that onDestroy can stop the endless button animation.
     */
    private var valueAnimator: ValueAnimator? = null

    /**
     * Position in SkuList.subs of the selected plan: 0 week, 1 month, 2 year, as in the INDEX_
     * constants. It starts on the month plan. The plan buttons change it, and both
     * launchBillingFlow and the subscription observer read it.
     */
    private var index = 1

    /**
     * Buys whichever plan index points at when continue is tapped.
     */
    private fun launchBillingFlow() {
        Billing.repository.buySku(this, SkuList.subs[index])
    }

    override fun getViewBinding(): ActivityVipBinding =
        ActivityVipBinding.inflate(layoutInflater)

    override fun initObserves() {

        // Each true value from the subscription state ends the screen. The sku details and
        // purchase for the current index feed the revenue reports, then success is logged,
        // RESULT_OK is set for the caller of start, and the activity finishes. If either lookup
        // returns null, reporting is skipped, but the result and finish still happen.
        getSubscriptionState()
            .onEach {
                if (it) {

                    val skuDetails = Billing.repository.getSkuDetailsForValue(SkuList.subs[index])
                    skuDetails?.let { sku ->
                        val purchase = Billing.repository.getResultPurchase(SkuList.subs[index])
                        if (purchase != null) {
                            // priceAmountMicros is in millionths, so 8990000 micros becomes 8.99.
                            // A failure in the Singular report is ignored, so the Facebook report
                            // and finish still run.
                            try {
                                // 回报 Revenue
                                SingularTracker.trackRevenue(
                                    sku.priceCurrencyCode, sku.priceAmountMicros.toDouble() / 1000 / 1000, purchase
                                )
                            } catch (e: Exception) {
                            }

                            val currencySymbol = sku.priceCurrencyCode
                            val price = sku.priceAmountMicros
                            FacebookLoggerHolder.logger.logPurchase(
                                BigDecimal(price / 1000.0 / 1000.0), Currency.getInstance(currencySymbol), Bundle().apply {
                                    putDouble("iap_price", price / 1000.0 / 1000.0)
                                })
                        }
                    }

                    EventTracker.logEvent("subs_pay", "success", source)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            .launchIn(lifecycleScope)

        // Each plan price loads in its own coroutine, so a slow or failing lookup does not hold
        // back the others. On error the flow emits a fixed fallback price instead, which the
        // collector shows like a real one.
        lifecycleScope.launch {
            Billing.repository.getSkuPrice(SkuList.subs[1])
                .catch { emit("$8.99") }
                .collect(MonthPriceCollector(this@VipActivity))
        }
        lifecycleScope.launch {
            Billing.repository.getSkuPrice(SkuList.subs[0])
                .catch { emit("$4.99") }
                .collect(WeekPriceCollector(this@VipActivity))
        }
        lifecycleScope.launch {
            Billing.repository.getSkuPrice(SkuList.subs[2])
                .catch { emit("$99.9") }
                .collect(YearPriceCollector(this@VipActivity))

        }
    }

    /**
     * Back sends the cancel broadcast and logs the close with reason back before leaving.
     */
    override fun onBackPressed() {
        sendCancelSubs()
        EventTracker.logEvent("subs_page", "close", source, extra = bundleOf("reason" to "back"))
        super.onBackPressed()
    }

    /**
     * Left empty because onCreate sets the bars itself through immersionBar.
     */
    override fun initStatusBar() {
        // don't init
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView(savedInstanceState: Bundle?) {

        binding.run {
            ivClose.setOnClickListener(this@VipActivity)
            btnVipMonth.setOnClickListener(this@VipActivity)
            btnVipYear.setOnClickListener(this@VipActivity)
            btnVipWeek.setOnClickListener(this@VipActivity)
            tvVipContinue.setOnClickListener(this@VipActivity)
            tvVipAds.setOnClickListener(this@VipActivity)
            tvVipAds.paintFlags = tvVipAds.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            tvPolicy.setOnClickListener(this@VipActivity)
            tvPolicy.paintFlags = tvVipAds.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            tvVipTips.movementMethod = ScrollingMovementMethod.getInstance()
            tvVipTips.setOnTouchListener(onTouchListener)

        }
        initAdapter()
        // A missing source extra is recorded as HOME.
        source = intent.getStringExtra(SOURCE) ?: HOME
        // Fixed prices shown until the price collectors emit. The per-week texts keep these values
        // when sku details are not available.
        binding.tvVipMonth.refreshPrice("$8.99/${getString(R.string.month)}")
        binding.tvVipMonthPerWeek.text = getString(R.string.vip_per_week, "$2.24")
        binding.tvVipYear.refreshPrice("$39.99/${getString(R.string.year)}")
        binding.tvVipYearPerWeek.text = getString(R.string.vip_per_week, "$0.76")
        binding.tvVipWeek.refreshPrice("$4.99/${getString(R.string.week)}")

        initSubButton()
        binding.tvVipTips.text = getString(R.string.google_play, getString(R.string.app_name))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Close and the ads link call super.onBackPressed directly, not this class's override,
            // so the cancel broadcast and close event are sent once, each with its own reason.
            R.id.iv_close -> {
                sendCancelSubs()
                EventTracker.logEvent("subs_page", "close", source, extra = bundleOf("reason" to "x"))
                super.onBackPressed()
            }

            R.id.tv_vip_ads -> {
                sendCancelSubs()
                EventTracker.logEvent("subs_page", "close", source, extra = bundleOf("reason" to "app_exit"))
                super.onBackPressed()
            }

            R.id.tv_vip_continue -> {
                EventTracker.logEvent("subs_buy", "click", source)
                launchBillingFlow()
            }

            // Each plan button stores its SkuList.subs position in index and swaps backgrounds and
            // check icons so that only that plan looks selected.
            R.id.btn_vip_month -> {
                index = 1
                binding.btnVipMonth.setBackgroundResource(R.drawable.shape_btn_bg_vip_select)
                binding.btnVipYear.setBackgroundResource(R.drawable.shape_btn_bg_vip)
                binding.btnVipWeek.setBackgroundResource(R.drawable.shape_btn_bg_vip)
                binding.ivVipMonth.setImageResource(R.drawable.icon_vip_select)
                binding.ivVipYear.setImageResource(R.drawable.icon_vip_unselect)
                binding.ivVipWeek.setImageResource(R.drawable.icon_vip_unselect)
            }

            R.id.btn_vip_year -> {
                index = 2
                binding.btnVipMonth.setBackgroundResource(R.drawable.shape_btn_bg_vip)
                binding.btnVipYear.setBackgroundResource(R.drawable.shape_btn_bg_vip_select)
                binding.btnVipWeek.setBackgroundResource(R.drawable.shape_btn_bg_vip)
                binding.ivVipWeek.setImageResource(R.drawable.icon_vip_unselect)
                binding.ivVipMonth.setImageResource(R.drawable.icon_vip_unselect)
                binding.ivVipYear.setImageResource(R.drawable.icon_vip_select)
            }

            R.id.btn_vip_week -> {
                index = 0
                binding.btnVipMonth.setBackgroundResource(R.drawable.shape_btn_bg_vip)
                binding.btnVipYear.setBackgroundResource(R.drawable.shape_btn_bg_vip)
                binding.btnVipWeek.setBackgroundResource(R.drawable.shape_btn_bg_vip_select)
                binding.ivVipYear.setImageResource(R.drawable.icon_vip_unselect)
                binding.ivVipMonth.setImageResource(R.drawable.icon_vip_unselect)
                binding.ivVipWeek.setImageResource(R.drawable.icon_vip_select)
            }

            R.id.tvPolicy -> {
                SystemUtils.openUrl(this, "https://policy.example/privacy")
            }
        }
    }

    /**
     * immersionBar hides the navigation bar before super.onCreate; any exception from it is
     * dropped so the screen still opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            immersionBar {
                hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            }
        } catch (e: Exception) {
        }
        super.onCreate(savedInstanceState)
        EventTracker.logEvent("subs_page", "show", source)
    }

    private fun initAdapter() {
        // Horizontal carousel of eight feature images, set with an item-count-independent layout
        // manager wrapper.
        binding.vp2Vip.layoutManager = WrapperLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val adapter = VipAdapter()
        adapter.setList(
            listOf(
                R.drawable.ic_vip_1,
                R.drawable.ic_vip_2,
                R.drawable.ic_vip_3,
                R.drawable.ic_vip_4,
                R.drawable.ic_vip_5,
                R.drawable.ic_vip_6,
                R.drawable.ic_vip_7,
                R.drawable.ic_vip_8,
            )
        )
        binding.vp2Vip.adapter = adapter
        // Starts at position Int.MAX_VALUE / 2, which is 1073741823, before updateSubButton begins
        // moving the list right by one pixel each frame.
        binding.vp2Vip.scrollToPosition(Int.MAX_VALUE / 2)

    }

    /**
     * Detaches the adapter and stops the infinite animator, whose listener would otherwise keep
     * calling updateSubButton and touching binding after the screen is gone.
     */
    override fun onDestroy() {
        binding.vp2Vip.adapter = null
        valueAnimator?.removeAllUpdateListeners()
        valueAnimator?.cancel()
        super.onDestroy()
    }

    private fun initSubButton() {

        // Waits for layout so that tvSub has a measured width. The listener removes itself first,
        // so the fitting runs once.
        binding.tvSub.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.tvSub.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val text = getText(R.string.vip_continue)
                val rawSize = 19f
                var textSize = rawSize
                // shrink the text until it fits in two lines
                do {
                    // Starts at rawSize minus one, so 18 sp is the first size tried. Each pass
                    // lays the text out at the tvSub width and stops at the first size needing two
                    // lines or fewer. For example, if 18 sp wraps to three lines and 17 sp to two,
                    // 17 is kept.
                    textSize -= 1f
                    binding.tvSub.paint.textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, textSize, resources.displayMetrics
                    )
                    val layout = StaticLayout(
                        text, binding.tvSub.paint,
                        binding.tvSub.measuredWidth, Layout.Alignment.ALIGN_NORMAL,
                        binding.tvSub.lineSpacingMultiplier,
                        binding.tvSub.lineSpacingExtra, true
                    )
                } while (layout.lineCount > 2)
                // TextView.textSize takes sp, the same unit the loop measured with.
                binding.tvSub.textSize = textSize
                binding.tvSub.text = text
            }
        })


        // Goes from 0 to 1 in 300 ms and back, forever, after a 100 ms delay; each frame calls
        // updateSubButton.
        valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            duration = 300
            addUpdateListener { updateSubButton(this@VipActivity, it) }
            startDelay = 100
        }.also {
            it.start()
        }

    }

    private fun updateSubButton(activity: VipActivity, animator: ValueAnimator) {
        // Scale follows the animation fraction from 1.0 to 1.03, so the button pulses by up to 3%.
        val scale = 1 + animator.animatedFraction * 0.03
        activity.binding.tvVipContinue.scaleX = scale.toFloat()
        activity.binding.tvVipContinue.scaleY = scale.toFloat()
        // Wall-clock seconds modulo 10 pick one of five backgrounds, each held for two seconds.
        // For example, 1234567 ms gives 1234 s, so s = 4 and shape_btn_bg_vip3 is chosen.
        val s = System.currentTimeMillis() / 1000 % 10
        val bgRes = when {
            s < 2 -> R.drawable.shape_btn_bg_vip1
            s < 4 -> R.drawable.shape_btn_bg_vip2
            s < 6 -> R.drawable.shape_btn_bg_vip3
            s < 8 -> R.drawable.shape_btn_bg_vip4
            else -> R.drawable.shape_btn_bg_vip5
        }
        activity.binding.tvVipContinue.setBackgroundResource(bgRes)
        activity.binding.tvVipContinue.requestLayout()
        // Moving the carousel one pixel per animation frame makes it drift right continuously.
        activity.binding.vp2Vip.scrollBy(1, 0)
    }

    fun TextView.refreshPrice(value: String) {
        this.text = value
    }

    /**
     * Reads the sku details Billing.repository already holds for skuId and writes the price per
     * week with its currency symbol. A monthly price is divided by 4, a yearly one by 52, and any
     * other id by 4, so a yearly price of 52.00 gives 1.00. If the details are null, or
     * Currency.getInstance throws on the code, the text stays as it was.
     */
    fun TextView.refreshPerWeek(skuId: String) {
        try {
            val skuDetails = Billing.repository.getSkuDetailsForValue(sku = skuId)
            skuDetails?.let {
                val currency = Currency.getInstance(it.priceCurrencyCode)
                val price = it.priceAmountMicros.toDouble() / 1000000
                val perWeek = when (skuId) {
                    "app_full_sub_monthly" -> "%.2f".format(price / 4)
                    "app_full_sub_yearly" -> "%.2f".format(price / 52)
                    else -> "%.2f".format(price / 4)
                }
                this.text = getString(R.string.vip_per_week, currency.symbol + perWeek)
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val SOURCE = "source"

        const val REQUEST_CODE_REMOVE_ADS = 111
        const val HOME = "home"
        const val HOME_BANNER = "home_banner"
        const val DETAILS = "details"
        const val EDIT_WIDGET = "edit_widget"
        const val NO_ADS = "no_ads"

        const val INDEX_WEEK = 0
        const val INDEX_MONTH = 1
        const val INDEX_YEAR = 2

        /**
         * Opens the paywall for a result with REQUEST_CODE_REMOVE_ADS, so the caller gets
         * RESULT_OK when the subscription observer finishes the screen. A null source falls back
         * to HOME in initView.
         */
        fun start(activity: Activity, source: String?) {
            val intent = Intent(activity, VipActivity::class.java).apply {
                putExtra(SOURCE, source)
            }
            activity.startActivityForResult(intent, REQUEST_CODE_REMOVE_ADS)
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this app process
     * get the cancel action.
     */
    private fun sendCancelSubs() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.talsano.widget.CANCEL_SUBS"))
    }

}
