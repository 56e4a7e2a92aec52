package com.talsano.widget.dialog

import analytics.EventTracker
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.talsano.shortcut.app.vip.VipActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.widget.AllowingStateLossDialogFragment
import com.talsano.shortcut.databinding.DialogUnlockBinding
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.viewmodel.WidgetWatchAdViewModel
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * Offered for a VIP widget the user has neither subscribed for nor unlocked (argument "widget"): pay
 * gems, watch a rewarded ad, or subscribe. The host decides what each choice does through
 * OnButtonClickListener; the dialog itself only reports.
 */
class UnlockDialogFragment : AllowingStateLossDialogFragment() {

    interface OnButtonClickListener {
        /** Pay cost gems; the gems repository answers through the host's gemsUnlock(). */
        fun onPayGems(cost: Int)

        /**
         * isGemsUnlock: the widget is unlocked (gems paid or ad watched) and is to be saved as
         * unlocked. unlockVip: the user went to the subscription screen; the dialog stays open.
         */
        fun onUnlockResult(isGemsUnlock: Boolean, unlockVip: Boolean)

        fun onClose()
    }

    private var binding: DialogUnlockBinding? = null
    private var listener: OnButtonClickListener? = null
    private val watchAdViewModel by viewModels<WidgetWatchAdViewModel>()

    /** Gems to unlock a widget: remote config widgets_cost, as the theme widgets tab and the editor read it. */
    private val cost: Int by lazy { RemoteConfigRepository.getLong("widgets_cost", 200L).toInt() }

    fun setOnButtonClickListener(listener: OnButtonClickListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogUnlockBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isCancelable = false
        val binding = binding ?: return
        val widget = arguments?.getParcelable<WidgetInfo>("widget")
        if (widget != null) {
            val adapter = WidgetAdapter(WidgetSize.SMALL, "unlock_dialog")
            binding.rvWidget.layoutManager = LinearLayoutManager(context)
            binding.rvWidget.adapter = adapter
            adapter.setList(mutableListOf(widget))
        }
        binding.tvGemsCost.text = cost.toString()
        binding.ivClose.setOnClickListener { handleUnlockClick(binding, this, it) }
        binding.llGemsUnlock.setOnClickListener { handleUnlockClick(binding, this, it) }
        binding.flAdUnlock.setOnClickListener(UnlockDialogClickListener(true, this))
        binding.tvVipUnlock.setOnClickListener(UnlockDialogClickListener(false, this))
        EventTracker.logEvent("unlock_dialog", "show")
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** Rewarded ad: a reward unlocks the widget; no reward leaves the dialog as it was. */
    private fun watchAd() {
        val activity = activity ?: return
        val binding = binding ?: return
        binding.pbAdLoading.visibility = View.VISIBLE
        binding.tvAdUnlock.visibility = View.INVISIBLE
        watchAdViewModel.watchAd(activity, this) { rewarded, _ ->
            this.binding?.pbAdLoading?.visibility = View.GONE
            this.binding?.tvAdUnlock?.visibility = View.VISIBLE
            if (rewarded) listener?.onUnlockResult(true, false)
        }
    }

    companion object {
        /** Ad button (isAd) or subscribe button. */
        @JvmStatic
        fun onUnlockClick(isAd: Boolean, fragment: UnlockDialogFragment, view: View) {
            if (isAd) {
                fragment.watchAd()
            } else {
                EventTracker.logEvent("subs_entry", "click", "unlock_dialog")
                fragment.activity?.let { VipActivity.start(it, "unlock_dialog") }
                fragment.listener?.onUnlockResult(false, true)
            }
        }

        /** Close and gems buttons. */
        @JvmStatic
        fun handleUnlockClick(binding: DialogUnlockBinding, fragment: UnlockDialogFragment, view: View) {
            when (view.id) {
                R.id.ivClose -> fragment.listener?.onClose()
                binding.llGemsUnlock.id -> {
                    EventTracker.logEvent("widget_coin", "click", "unlock_dialog")
                    fragment.listener?.onPayGems(fragment.cost)
                }
                else -> {}
            }
        }
    }
}
