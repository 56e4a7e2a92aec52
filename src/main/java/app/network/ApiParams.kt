package app.network

import java.security.MessageDigest

/**
 * Helpers for ApiConfig's common request parameters: the MD5 sign of a value, a digest as
 * lowercase hex, and the non-empty check for locale parts.
 */
object ApiParams {
    /** MD5 of the UTF-8 bytes of [value], as 32 lowercase hex digits. */
    fun md5(value: String): String =
        hex(MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8)))

    /** Two lowercase hex digits per byte, e.g. [0x0f, 0xa0] gives "0fa0". */
    fun hex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            out.append(Character.forDigit(v ushr 4, 16)).append(Character.forDigit(v and 0x0f, 16))
        }
        return out.toString()
    }

    fun isNotEmpty(value: String?): Boolean = !value.isNullOrEmpty()
}
