package com.talsano.shortcut.common.widget

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Glide transformation: rounds the corners by radius pixels. With centerCrop the image is first
 * cropped to fill the target size (backgrounds); without it the image keeps its own size and
 * aspect (frames drawn over them).
 */
class RoundedCornerTransform(private val radius: Float, private val centerCrop: Boolean = true) :
    BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val source = if (centerCrop) TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight) else toTransform
        return TransformationUtils.roundedCorners(pool, source, radius, radius, radius, radius)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(ByteBuffer.allocate(5).putFloat(radius).put(if (centerCrop) 1 else 0).array())
    }

    override fun equals(other: Any?): Boolean =
        other is RoundedCornerTransform && other.radius == radius && other.centerCrop == centerCrop

    override fun hashCode(): Int = ID.hashCode() * 31 + radius.hashCode() * 2 + if (centerCrop) 1 else 0

    companion object {
        private const val ID = "com.talsano.shortcut.common.widget.RoundedCornerTransform"
        private val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
