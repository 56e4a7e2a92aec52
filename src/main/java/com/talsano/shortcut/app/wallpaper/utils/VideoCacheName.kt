package com.talsano.shortcut.app.wallpaper.utils

import java.security.MessageDigest

/**
 * Name of a video's file in cacheDir: the MD5 of its URL in hex, so the preview pager, the
 * wallpaper tab and the live-wallpaper setter all find the same file.
 */
fun fileNameOf(url: String?): String {
    val digest = MessageDigest.getInstance("MD5").digest(url.orEmpty().toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}
