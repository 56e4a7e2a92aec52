package com.talsano.shortcut.common.widget

import android.app.Activity
import com.magicwidget.themepack.iconchanger.allfree.R
import v1.f_2

object StatusBarHelper {
    @JvmStatic
    fun applyStatusBar(activity: Activity) {
        // Any exception is swallowed, so a styling failure never reaches the calling activity,
        // though calls before the failure may already have taken effect.
        try {
            val builder = f_2.t(activity)
            builder.e(R.color.white)
            builder.q(R.color.white)
            builder.m(R.color.white)
            builder.r(true, 0.2f)
            builder.d()
            builder.c()
            builder.b()
            builder.n.x = true
            builder.h()
            builder.k()
        } catch (e: Exception) {
        }
    }
}
