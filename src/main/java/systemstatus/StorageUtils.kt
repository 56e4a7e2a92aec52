/*
 * Queries StatFs on the app's files directory for the total and available bytes.
 */
package systemstatus

import android.content.Context
import android.os.StatFs

/** Size of the app-data storage volume, in bytes. */
object StorageUtils {
    class StorageInfo(val total: Long, val available: Long)

    fun getStorageInfo(context: Context): StorageInfo {
        return try {
            val stat = StatFs(context.filesDir.absolutePath)
            StorageInfo(stat.totalBytes, stat.availableBytes)
        } catch (e: Exception) {
            // Any failure yields 1 and 1, so a caller dividing by total never divides by zero.
            StorageInfo(1L, 1L)
        }
    }
}
