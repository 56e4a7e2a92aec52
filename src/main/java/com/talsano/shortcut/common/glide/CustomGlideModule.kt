/*
 * On Android versions before O, sets Glide's default request options to decode bitmaps and GIFs as
 * RGB_565; on O and later the builder is left unchanged.
 */
package com.talsano.shortcut.common.glide

import android.content.Context
import android.os.Build
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.resource.gif.GifOptions
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

class CustomGlideModule : AppGlideModule() {
    private val requestOptions: RequestOptions = RequestOptions()
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Any exception while building the options is swallowed, and Glide keeps its own
            // defaults.
            try {
                // decode bitmaps and GIFs as RGB_565 by default
                val format = DecodeFormat.PREFER_RGB_565
                val options = requestOptions.set(Downsampler.DECODE_FORMAT, format).set(GifOptions.DECODE_FORMAT, format)
                builder.setDefaultRequestOptions(options)
            } catch (ignored: Exception) {
            }
        }
    }
}
