/*
 * Asks Glide, on the IO dispatcher, either to fetch a URL into its cache or to report whether it
 * is already cached, turning each outcome into a Boolean.
 */
package com.talsano.shortcut.common.utils

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GlideUtils {
    suspend fun download(context: Context, url: String): Boolean {
        // get() blocks until the request ends, so the work is moved off the caller's thread.
        return withContext(Dispatchers.IO) {
            var file: File? = null;
            try {
                // Fetches on a cache miss, so the file is in Glide's cache afterwards; a failed
                // fetch throws and ends as false.
                val target = Glide.with(context).downloadOnly()
                    .load(url)
                    .submit()
                file = target.get()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext file != null
        }
    }

    suspend fun isCache(context: Context, url: String): Boolean {
        return withContext(Dispatchers.IO){
            var file: File? = null
            try {
                // onlyRetrieveFromCache stops any network fetch; on a miss get() throws, which is
                // caught and yields false.
                val target = Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .onlyRetrieveFromCache(true)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .submit()
                file = target.get()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            // Any other failure, such as a cancelled or interrupted wait, also leaves file null
            // and returns false.
            return@withContext file != null
        }
    }
}
