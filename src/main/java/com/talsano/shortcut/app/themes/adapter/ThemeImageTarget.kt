/*
 * Glide target that puts a theme preview bitmap into an optional ImageView and hides the paired
 * ProgressBar.
 */
package com.talsano.shortcut.app.themes.adapter

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Swaps the progress bar for the image once the bitmap arrives, and also when the load fails.
 */
internal class ThemeImageTarget(
    private val imageView: ImageView?,
    private val progressBar: ProgressBar?,
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?,
    ) {
        // The finally block reveals the image even if setting the bitmap throws, so the spinner is
        // not left showing after a bitmap arrives.
        try {
            imageView?.setImageBitmap(resource)
        } catch (_: Exception) {} finally {
            progressBar?.visibility = View.GONE
            imageView?.visibility = View.VISIBLE
        }
    }

    override fun onLoadFailed(drawable: Drawable?) {
        progressBar?.visibility = View.GONE
        imageView?.visibility = View.VISIBLE
    }

    /**
     * Nothing is released here, so the ImageView keeps its last bitmap until someone else clears
     * it.
     */
    override fun onLoadCleared(drawable: Drawable?) {
        // Nothing to operate.
    }
}
