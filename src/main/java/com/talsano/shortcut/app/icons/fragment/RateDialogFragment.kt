/*
 * Builds the rate dialog's star row in code and keeps the chosen count in stars; each star tap
 * redraws the row and enables the rate button, whose handler reads that count, logs it and closes
 * the dialog. Showing, later and each rating are logged under rate_guide.
 */
package com.talsano.shortcut.app.icons.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.AllowingStateLossDialogFragment
import com.magicwidget.themepack.iconchanger.allfree.R
import analytics.EventTracker

/**
 * Rate guide: five stars and a rate button. Four or five stars open the app's store page, fewer
 * only thank the user; either way the dialog closes. "Later" closes it with no rating.
 */
class RateDialogFragment : AllowingStateLossDialogFragment() {

    /**
     * Chosen rating, 1 to 5 once a star is tapped; 0 means none, and the rate button then does
     * nothing.
     */
    private var stars = 0

    fun showDialog(manager: androidx.fragment.app.FragmentManager, tag: String) {
        showAllowingStateLoss(manager, tag)
        EventTracker.logEvent("rate_guide", "show")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.MyDialog)
        val view = View.inflate(requireContext(), R.layout.dialog_rate, null)
        val llStars = view.findViewById<LinearLayout>(R.id.llStars)
        val tvRate = view.findViewById<TextView>(R.id.tvRate)
        // Star i sets the rating to i: tapping the third star gives stars = 3, and showStars fills
        // children 0 to 2.
        for (i in 1..5) {
            val star = TextView(requireContext())
            star.textSize = 32f
            star.setPadding(SystemUtils.dpToPx(4), 0, SystemUtils.dpToPx(4), 0)
            star.setTextColor(0xFFFFA000.toInt())
            star.setOnClickListener {
                stars = i
                showStars(llStars)
                tvRate.isEnabled = true
            }
            llStars.addView(star)
        }
        // Draws the initial row, all hollow while stars is 0.
        showStars(llStars)
        tvRate.setOnClickListener { onRateClick(this, it) }
        view.findViewById<View>(R.id.tvLater).setOnClickListener {
            EventTracker.logEvent("rate_guide", "later")
            dismissAllowingStateLoss()
        }
        dialog.setContentView(view)
        // 85% of the screen width, e.g. 918 px on a 1080 px screen.
        dialog.window?.setLayout(
            (SystemUtils.screenWidth * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }

    private fun showStars(llStars: LinearLayout) {
        for (i in 0 until llStars.childCount) {
            (llStars.getChildAt(i) as TextView).text = if (i < stars) "\u2605" else "\u2606"
        }
    }

    companion object {
        @JvmStatic
        fun onRateClick(fragment: RateDialogFragment, view: View) {
            // Guards against a tap before any star is chosen.
            if (fragment.stars == 0) return
            val context = view.context
            // Logged as star_1 to star_5 before the branch.
            EventTracker.logEvent("rate_guide", "star_${fragment.stars}")
            if (fragment.stars >= 4) {
                SystemUtils.openPlayStore(
                    context, "https://play.google.com/store/apps/details?id=" + context.packageName
                )
            } else {
                Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show()
            }
            fragment.dismissAllowingStateLoss()
        }
    }
}
