/*
 * Shows a message dialog with one button, hosted in a fragment. show() packs the message and
 * button text into the arguments bundle, attaches the listener and shows the fragment, allowing
 * state loss. onCreateDialog reads the bundle back, builds an AlertDialogConfig from the
 * dialog_alert layout and wires the button to handleOkClick, which calls the listener and then
 * dismisses. onStart then sizes the window to a fraction of the screen width.
 */
package com.talsano.shortcut.common.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.talsano.shortcut.common.widget.AlertDialogConfig
import com.talsano.shortcut.common.widget.AllowingStateLossDialogFragment
import com.magicwidget.themepack.iconchanger.allfree.R

class AlertDialogFragment : AllowingStateLossDialogFragment() {
    /**
     * The listener is held only in this field and not in the arguments bundle, so a fragment
     * recreated by the system has no listener and its button only dismisses.
     */
    private var mOnButtonClickListener: ButtonClickListener? = null

    private fun createView(): View {
        val layoutId = R.layout.dialog_alert
        @SuppressLint("InflateParams")
        val view = View.inflate(context, layoutId, null)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        // Arguments are required; show() always sets them before showing.
        requireNotNull(arguments) { "title, message, negativeText and positiveText not set" }
        val message = arguments.getString(ARG_MESSAGE, "")
        val positiveText = arguments.getString(ARG_POSITIVE_TEXT, "")
        val activity = activity ?: throw IllegalStateException("activity is null")
        val dialog = AlertDialogConfig(activity, R.style.MyDialog)
        dialog.setFragment(this)
        val view = createView()
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        val btnOk = view.findViewById<TextView>(R.id.btnOk)
        tvMessage.text = message
        // A null or empty button text hides the button, so the dialog has no button to close it,
        // and touches outside it were disabled above.
        if (!TextUtils.isEmpty(positiveText)) {
            btnOk.text = positiveText
            btnOk.setOnClickListener {
                handleOkClick(this, dialog, it)
            }
        } else {
            btnOk.visibility = View.GONE
        }
        return dialog
    }

    private fun onPositiveClick() {
        mOnButtonClickListener?.onClick()
    }

    override fun onStart() {
        super.onStart()

        val displayMetrics = DisplayMetrics()
        activity?.let {
            val display = it.windowManager?.defaultDisplay
            display?.getMetrics(displayMetrics)
        }

        val params: WindowManager.LayoutParams? = dialog?.window?.attributes
        if (params != null) {
            // The width is 88% of the display width, so 1080 px gives 950 px; the height keeps the
            // window's current value.
            val deviceWidth = (displayMetrics.widthPixels * 0.88).toInt()
            val deviceHeight = params.height
            dialog?.window?.setLayout(deviceWidth, deviceHeight)
        }

    }

    fun setOnButtonClickListener(listener: ButtonClickListener?) {
        mOnButtonClickListener = listener
    }

    open class ButtonClickListener {
        open fun onClick() {
            // A listener must override onClick, because the base version throws.
            throw NullPointerException()
        }
    }

    companion object {
        @JvmStatic
        fun handleOkClick(fragment: AlertDialogFragment, dialog: AlertDialogConfig, view: View) {
            fragment.onPositiveClick()
            dialog.dismiss()
        }

        @JvmStatic
        fun show(message: String, positiveText: String?, listener: ButtonClickListener?, fragmentManager: FragmentManager, tag: String): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            val arguments = Bundle()
            arguments.putString(ARG_MESSAGE, message)
            arguments.putString(ARG_POSITIVE_TEXT, positiveText)
            fragment.setArguments(arguments)
            fragment.setOnButtonClickListener(listener)
            fragment.showAllowingStateLoss(fragmentManager, tag)
            return fragment
        }

        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE_TEXT = "positive_text"
    }
}
