/*
 * Shows a full-width dialog that cannot be cancelled, holding the privacy text and a tappable
 * policy link, and reports accept or decline through PrivacyListener. onCreateDialog builds the
 * dialog from createView and blocks cancelling by the back key or an outside tap. onStart widens
 * the window and clears its background, and onDestroy drops the listener. Accepting logs an event
 * and stores the privacy_has_show flag before calling back, while declining only logs and calls
 * back. Either button dismisses the dialog with state loss allowed, even when no listener is set.
 */
package com.talsano.shortcut.app.privacy

import analytics.EventTracker
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.AllowingStateLossDialogFragment
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * 隐私政策对话框Fragment
 * - 展示应用隐私政策内容
 * - 提供"同意"和"不同意"选项
 */
class PrivacyDialogFragment : AllowingStateLossDialogFragment(), DialogInterface.OnKeyListener {
    /**
     * These are the event name and the two values passed to EventTracker.logEvent for the user's
     * choice.
     */
    private var PRIVACY_POLICY = "privacy_policy"
    private var YES = "yes"
    private var NO = "no"

    /**
     * 隐私政策选择监听接口
     * - 用于回调用户选择结果
     */
    interface PrivacyListener {
        fun onPrivacyChoice(accept: Boolean) // accept: 是否同意隐私政策
    }

    /**
     * The host sets this before showing the dialog. When it is null, a button tap skips the
     * logging, the stored flag and the callback, and only dismisses.
     */
    internal var privacyListener: PrivacyListener? = null //隐私政策选择监听实例
    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    private fun createView(): View {
        val mContext = context ?: throw IllegalStateException("context is null")
        
        // 加载隐私对话框布局
        val view = View.inflate(mContext, R.layout.privacy_dialog, null)
        
        // 设置"同意"按钮点击事件
        view.findViewById<TextView>(R.id.yes).setOnClickListener {
            if (privacyListener != null) {
                EventTracker.logEvent(PRIVACY_POLICY, YES)
                PrefsUtils.putBoolean("privacy_has_show", true)
                privacyListener?.onPrivacyChoice(true)
            }
            dismissAllowingStateLoss()
        }
        // 设置"不同意"按钮点击事件
        view.findViewById<TextView>(R.id.no).setOnClickListener {
            if (privacyListener != null) {
                EventTracker.logEvent(PRIVACY_POLICY, NO)
                privacyListener?.onPrivacyChoice(false)
            }
            dismissAllowingStateLoss()
        }

        // 构建隐私政策链接文本
        val sb = SpannableStringBuilder()
        sb.append(getString(R.string.privacy_toast)).append(" ")

        // start marks where the policy name begins, so both spans cover only that name and its
        // trailing period, not the leading prompt text.
        val start = sb.length
        sb.append(getString(R.string.privacy_policy)).append(".")

        val colorSpan = ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.button_blue))
        sb.setSpan(PolicyLinkSpan(), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(colorSpan, start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val urlTxt = view.findViewById<TextView>(R.id.text_url)
        urlTxt.text = sb
        // The ClickableSpan only receives taps when this movement method is set.
        urlTxt.movementMethod = LinkMovementMethod.getInstance()
        
        // 设置隐私政策内容文本
        val content = view.findViewById<TextView>(R.id.content)
        // 显示标题和隐私政策内容
        content.text = getString(R.string.privacy_title,getString(R.string.app_name)) + "\n\n" + getString(R.string.privacy_content)
        content.movementMethod = LinkMovementMethod.getInstance()
        // 处理触摸事件：拦截父视图滚动事件
        content.setOnTouchListener { v, event ->
            when (event?.action) {
                // While the finger is down or moving, the parent is asked not to intercept, so
                // dragging scrolls the content text instead of the surrounding layout.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    v?.parent?.requestDisallowInterceptTouchEvent(true)
                }

                MotionEvent.ACTION_UP -> {
                    // Lifting the finger hands touch interception back to the parent.
                    v?.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false lets the TextView still handle every event itself, so its links and
            // scrolling keep working.
            false
        }

        return view
    }

    /** 创建对话框实例 */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(createView())
        dialog.setCancelable(false) // 禁止返回键取消
        dialog.setCanceledOnTouchOutside(false) // 禁止点击外部取消
        dialog.setOnKeyListener(this) // 监听按键事件
        return dialog
    }

    /** 销毁时移除监听 */
    override fun onDestroy() {
        if (privacyListener != null) {
            privacyListener = null
        }
        super.onDestroy()
    }

    /** 处理按键事件：禁止返回键关闭对话框 */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true // 拦截返回键事件
        }
        return false
    }

    /** 设置对话框宽度为全屏 */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        val window = dialog?.window
        val lp = window?.attributes
        // The attributes are changed only when the dialog window exists. Assigning them back is
        // what makes the window apply the new width.
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        window?.attributes = lp
        // A transparent window background leaves only the inflated layout visible instead of the
        // default dialog frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }


    companion object {

        // 隐私政策URL
        const val PRIVACY_POLICY_URL = "https://policy.example/privacy"
        // 服务条款URL
        const val TERMS_OF_SERVICE_URL = "https://policy.example/privacy"
    }
    /**
     * This class is nested, not inner, so it holds no reference to the fragment. It reads
     * PRIVACY_POLICY_URL from the companion object and passes it to SystemUtils.openUrl with the
     * tapped view's context.
     */
    class PolicyLinkSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            SystemUtils.openUrl(widget.context, PRIVACY_POLICY_URL)
        }
    }

}
