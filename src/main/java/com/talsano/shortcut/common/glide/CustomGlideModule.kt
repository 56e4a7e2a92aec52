package com.talsano.shortcut.common.glide

import android.content.Context
import android.os.Build
import com.bumptech.glide.d_2
import com.bumptech.glide.e_2
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.l_2
import com.bumptech.glide.request.g_2
import p0.a_2

class CustomGlideModule : a_2() {
    private val requestOptions: g_2 = g_2()
    override fun a(context: Context, builder: d_2) {
        // Only before Android O; RGB_565 needs 2 bytes per pixel against 4 for ARGB_8888.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                // decode bitmaps and GIFs as RGB_565 by default
                val format = DecodeFormat.PREFER_RGB_565
                val options = requestOptions.t(l_2.f, format).t(m0.g_2.a, format) as g_2
                builder.m = e_2(options)
            } catch (ignored: Exception) {
            }
        }
    }
}
