/*
 * Makes a span of text clickable; a tap opens a policy page through SystemUtils.openUrl with the
 * given activity.
 */
package com.talsano.shortcut.app.setting

import android.app.Activity
import android.text.style.ClickableSpan
import android.view.View
import com.talsano.shortcut.common.utils.SystemUtils

class ServiceTermsSpan(private val activity: Activity) : ClickableSpan() {
    override fun onClick(widget: View) {
        SystemUtils.openUrl(activity, "https://policy.example/privacy")
    }
}
