/*
 * Holds a table of image header prefixes and turns bytes into hex text for comparing against it.
 */
package com.talsano.shortcut.common.utils

object FileSignatures {
    // Leading header bytes in hex mapped to the image file extension.
    @JvmField
    val signatures = mapOf(
        "FFD8FF" to "jpg",
        "89504E" to "png",
        "474946" to "gif",
        "524946" to "webp",
        "000001" to "ico",
        "424D36" to "bmp",
        "00000A" to "tga",
        "49492A" to "tif"
    )

    @JvmStatic
    fun toHexString(bytes: ByteArray): String {
        if (bytes.isEmpty()) {
            return ""
        }

        val sb = StringBuilder()
        for (b in bytes) {
            // Two lowercase digits per byte, with negative bytes written unsigned: bytes 0x0A and
            // -1 give "0aff".
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
