/*
 * Base activity that shows users without a subscription a gem entry, a live gem balance and a
 * guide hint, and reacts to gem repository signals. onCreate and onResume call refreshGemsEntry,
 * and every subscription-state emission runs it again, so the entry follows subscription changes.
 * Subclasses supply getSource. "gems" skips the entry and the not-enough observer, and "home" or
 * "gems" also attach billing and start crediting purchased packs. When the repository reports too
 * few gems, the gem center opens. Otherwise the subclass's gemsUnlock runs.
 */
package base

import activity.GemsCenterActivity
import analytics.EventTracker
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.magicwidget.themepack.iconchanger.allfree.R
import com.xm.play.billing.Billing
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import repository.GemsRepository
import unnamed.GemsPurchaseHelper

abstract class GemsBaseActivity<Bind : ViewBinding> : BaseActivity<Bind>() {
    /**
     * Read once at construction. initGemsBalance shows its current value and then observes it.
     */
    private val gemsBalance: LiveData<Int> = GemsRepository.getInstance().gemsBalance()
    /**
     * Set true only when the guide hint is made visible. It is cleared for subscribers or when the
     * async check reports locked.
     */
    var showGemsGuide = false
    abstract fun getSource(): String

    open fun gemsUnlock() {}

    override fun onResume() {
        super.onResume()
        refreshGemsEntry()
    }

    open fun subscribeStateChange(subscribe: Boolean) {}

    fun refreshGemsEntry() {
        val thisSource = getSource()
        // The gem center page does not show an entry to itself.
        if (thisSource == "gems") return
        val llGemsEntry = binding.root.findViewById<View?>(R.id.llGemsEntry)
        val bgGems = binding.root.findViewById<View?>(R.id.bgGems)
        val tvGemsGuide = binding.root.findViewById<View?>(R.id.tvGemsGuide)
        val llTitle = binding.root.findViewById<View?>(R.id.llTitle)
        // The listener is attached before the subscription check, so it is set even when the entry
        // ends up hidden.
        llGemsEntry?.setOnClickListener { v: View? ->
            onGemsEntryClick(
                thisSource,
                this,
                v
            )
        }
        if (isSubscribed()) {
            showGemsGuide = false
            tvGemsGuide?.visibility = View.GONE
            llGemsEntry?.visibility = View.GONE
            bgGems?.visibility = View.GONE
            return
        }
        llGemsEntry?.visibility = View.VISIBLE
        bgGems?.visibility = View.VISIBLE
        // The guide is only considered when a visible title bar exists. Otherwise the hint's
        // visibility and showGemsGuide keep their previous values.
        if (llTitle != null && llTitle.visibility == View.VISIBLE) {
            if (GemsRepository.getInstance().shouldShowGuide()) {
                showGemsGuide = true
                tvGemsGuide?.visibility = View.VISIBLE
            } else {
                tvGemsGuide?.visibility = View.GONE

                // The repository decides asynchronously whether the guide is shown
                lifecycleScope.launch {
                    val isUnlocked = async {
                        GemsRepository.getInstance().isUnlocked()
                    }.await()

                    if (isUnlocked) {
                        showGemsGuide = true
                        tvGemsGuide?.visibility = View.VISIBLE
                    } else {
                        showGemsGuide = false
                        tvGemsGuide?.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshGemsEntry()
        initGemsBalance()
        val source = getSource()
        if (source == "home" || source == "gems") {
            lifecycle.addObserver(Billing.repository)
            // Gem packs bought (or left unconsumed by an earlier run) are credited from here on.
            GemsPurchaseHelper.collectGemsPurchased()
        }
        if ("gems" != source) {
            observerGemsNotEnough()
        }
    }

    override fun initObserves() {
        // Each emitted state runs refreshGemsEntry first, so the views are already updated when
        // subscribeStateChange is called.
        getSubscriptionState()
            .onEach {
                refreshGemsEntry()
                subscribeStateChange(it)
            }.launchIn(lifecycleScope)
    }

    private fun initGemsBalance() {
        val tvGems = binding.root.findViewById<TextView?>(R.id.tvGems)
        if (tvGems != null) {
            // If the LiveData holds no value yet, the text becomes "null". The first animation
            // then fails to parse it, and the catch sets the number directly.
            tvGems.text = gemsBalance.value.toString()
            gemsBalance.observe(this, Observer { t: Int ->
                animateGemsBalance(tvGems, t)
            })
        }
    }

    private fun observerGemsNotEnough() {
        // A null emission is ignored. True opens the gem center with its third argument true, and
        // false lets the subclass unlock.
        GemsRepository.getInstance().notEnough().observe(
            this
        ) { t: Boolean? ->
            if (t == null) return@observe
            if (t) {
                GemsCenterActivity.start(this, getSource(), true)
            } else {
                gemsUnlock()
            }
        }
    }

    companion object {
        private fun animateGemsBalance(tvGems: TextView, newValue: Int) {
            try {
                // Counts from the number currently shown to the new balance, for example from 20
                // to 35. A parse failure skips the animation.
                val animator = ValueAnimator.ofInt(tvGems.text.toString().toInt(), newValue)
                animator.addUpdateListener { animation: ValueAnimator? ->
                    showAnimatedBalance(
                        tvGems,
                        animation!!
                    )
                }
                animator.start()
            } catch (e: Exception) {
                tvGems.text = newValue.toString()
            }
        }

        private fun showAnimatedBalance(tvGems: TextView, animation: ValueAnimator) {
            val text = animation.animatedValue.toString()
            tvGems.text = text
        }

        private fun onGemsEntryClick(source: String, activity: GemsBaseActivity<*>, v: View?) {
            // Logs the click with the page source, then opens the gem center with the flag false,
            // unlike the not-enough path.
            EventTracker.logEvent("coin_entry", "click", source)
            GemsCenterActivity.start(activity, source, false)
        }
    }
}
