/*
 * A Glide target that puts a loaded bitmap on an image view only while the view's tag still equals
 * the URL the request was made for. A recycled view that has since been bound to another URL
 * ignores the late result. On a match it also makes the card background transparent, clearing the
 * placeholder color.
 */
package app.widget

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.talsano.shortcut.common.widget.RatioCardView
import com.magicwidget.themepack.iconchanger.allfree.R

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class WidgetImageTarget(
    private val imageView: ImageView,
    private val tagRef: String?,
    private val cardView: RatioCardView?
) : CustomTarget<Bitmap>() {
    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        try {
            // Kotlin's == calls equals, so a String tag matches by content. A null tagRef matches
            // only a view whose tag is null.
            if (imageView.getTag() == tagRef) {
                imageView.setImageBitmap(resource)
                cardView?.setCardBackgroundColor(
                    ContextCompat.getColor(
                        imageView.getContext(),
                        R.color.transparent
                    )
                )
            }
        } catch (_: Exception) {
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
    }
}
