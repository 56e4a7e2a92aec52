package com.talsano.shortcut.app.applist.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.LruCache
import androidx.compose.runtime.internal.StabilityInferred
import com.talsano.shortcut.common.utils.SystemUtils

/**
 * App icon cache manager, using LruCache to cache icons
 */
@StabilityInferred(parameters = 0)
class AppIconCache {
  private val bitmapCache: LruCache<String, Bitmap>

  init {
    val cacheSize: Int = 5 * 1024 * 1024

    // Create LruCache instance
    bitmapCache = object : LruCache<String, Bitmap>(cacheSize) { override fun sizeOf(key: String, value: Bitmap) = value.byteCount }
  }

  /**
   * Get icon Bitmap from cache
   */
  fun getCachedIcon(packageName: String?): Bitmap? {
    // Null or empty names never reach the lookup; LruCache.get throws on a null key.
    if (TextUtils.isEmpty(packageName)) {
      return null
    }
    return bitmapCache.get(packageName)
  }

  /**
   * Put icon Bitmap into cache
   */
  fun putCachedIcon(packageName: String, bitmap: Bitmap) {
    bitmapCache.put(packageName, bitmap)
  }

  /**
   * Convert Drawable to Bitmap
   */
  fun drawableToBitmap(drawable: Drawable?): Bitmap? {
    if (drawable == null) return null

    try {
      // Render the icon at a fixed 48dp size
      val width = SystemUtils.dpToPxFloat(48).toInt()
      val height = SystemUtils.dpToPxFloat(48).toInt()
      drawable.setBounds(0, 0, width, height)
      // Only fully opaque drawables use RGB_565, which has no alpha channel. Translucent or
      // transparent ones keep ARGB_8888.
      val bitmap = Bitmap.createBitmap(
        width, height,
        if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
      )
      val canvas = Canvas(bitmap)
      drawable.draw(canvas)
      return bitmap
    }catch (e: Exception){
      return null
    }
  }




  companion object {
    // Singleton pattern: use double-checked locking
    @get:JvmName("instanceValue") private val instance: AppIconCache by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
      AppIconCache()
    }

    /**
     * Get cache manager instance
     */
    fun getInstance(): AppIconCache = instance
  }
}
