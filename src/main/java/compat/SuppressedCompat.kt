package compat

import util.compat.ThrowableSuppressor

/**
 * [ThrowableSuppressor] that calls the platform's addSuppressed() unless the Android SDK level
 * is known to be below 19, where it falls back to the base implementation.
 */
internal open class SuppressedCompat : ThrowableSuppressor() {

    /**
     * Final, so subclasses cannot change how the SDK level picks between the two paths.
     */
    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // call addSuppressed() directly unless the current SDK is known to be below 19 (4.4)
        if (SdkVersion.sdkInt != null && SdkVersion.sdkInt!! < 19) super.addSuppressed(
            cause,
            exception
        ) else cause.addSuppressed(exception)
    }

    /**
     * Android SDK level read by reflection; null when it can't be read or isn't positive.
     */
    object SdkVersion {

        /**
         * Computed once on first use. Off Android the class lookup fails, which yields null, so
         * addSuppressed() is called directly.
         */
        val sdkInt: Int? by lazy {
            val version = try {
                // Static field, read with a null receiver. A non-Int value becomes null.
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT")[null] as? Int
            } catch (e: Throwable) {
                null
            }
            if (version != null && version > 0) version else null
        }
    }
}
