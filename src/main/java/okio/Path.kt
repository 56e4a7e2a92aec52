/*
 * Represents a file-system path as raw bytes and derives its volume letter, root, segments and
 * parent by checking those bytes for '/', '\\' and ':' together with helpers in e_2. Paths
 * compare, hash and order by their bytes alone, so no normalization happens when comparing. New
 * paths come from the Factory functions or from resolve, and each of these parses text written
 * into a Buffer through e_2.e.
 */
package okio

import java.io.File
import okio.internal.e_2

@Suppress("NAME_SHADOWING")
public class Path internal constructor(public val bytes: ByteString) : Comparable<Path> {

  /**
   * Returns the first byte as a letter when there are at least two bytes, the second byte is ':',
   * the first is an ASCII letter, and the bytes do not contain e_2.a. For example, "D:foo" gives
   * 'D' if it has no e_2.a, while "1:foo" gives null.
   */
  public fun volumeLetter(): Char? {
    if (bytes.indexOf(e_2.a) != -1 || bytes.size < 2 || bytes.getByte(1).toInt() != ':'.code) return null
    val c = bytes.getByte(0).toChar()
    return if (c in 'a'..'z' || c in 'A'..'Z') c else null
  }

  public fun root(): Path? {
    // The prefix length comes from e_2.b, and -1 means there is no root.
    val rootLength = e_2.b(this)
    if (rootLength == -1) return null
    return Path(bytes.substring(endIndex = rootLength))
  }

  /**
   * Segments begin after the root prefix, plus one more byte when that byte is '\\', and are split
   * at every '/' or '\\'. Repeated separators produce empty segments and a trailing separator adds
   * none, so a rootless "a//b/" gives "a", "" and "b".
   */
  public fun segmentsBytes(): List<ByteString> = buildList {
    var start = e_2.b(this@Path)
    start = when {
      start != -1 -> if (start < bytes.size && bytes.getByte(start) == '\\'.code.toByte()) start + 1 else start
      else -> 0
    }

    var i = start
    var limit = bytes.size
    while (i < limit) {
      if (bytes.getByte(i) == '/'.code.toByte() || bytes.getByte(i) == '\\'.code.toByte()) {
        add(
          bytes.substring(
            startIndex = start,
            endIndex = i,
          ),
        )
        start = i + 1
      }
      i++
    }
    if (start < bytes.size) {
      add(bytes.substring(startIndex = start))
    }
  }

  public fun parent(): Path? {
    when (bytes) {
      // These three byte strings have no parent, whatever their content.
      e_2.d, e_2.a, e_2.b -> return null
    }

    // Paths ending in a ".." segment have no parent.
    val endsWithDotDot = (bytes.endsWith(e_2.e) && (bytes.size == 2 ||
      bytes.rangeEquals(offset = bytes.size - 3, e_2.a, 0, 1) ||
      bytes.rangeEquals(offset = bytes.size - 3, e_2.b, 0, 1)))
    if (endsWithDotDot) return null

    // e_2.a's result is used as a cut index below: -1 and 0 get fixed results, and any other value
    // keeps the bytes before that index.
    val lastSlash = e_2.a(this)

    when {
      lastSlash == 2 && volumeLetter() != null -> {
        if (bytes.size == 3) return null // "C:\" has no parent.
        return Path(bytes = bytes.substring(endIndex = 3)) // Keep the trailing '\'.
      }

      lastSlash == 1 && bytes.startsWith(e_2.b) -> return null // "\\server" has no parent.

      lastSlash == -1 && volumeLetter() != null -> {
        if (bytes.size == 2) return null // "C:" has no parent.
        return Path(bytes = bytes.substring(endIndex = 2)) // "C:foo" has the parent "C:".
      }

      else -> return when (lastSlash) {
        // "foo" has the parent ".".
        -1 -> Path(bytes = e_2.d)
        // "/foo" has the parent "/".
        0 -> Path(bytes = bytes.substring(endIndex = 1)) // Keep the '/'.
        else -> Path(bytes = bytes.substring(endIndex = lastSlash)) // Drop the last segment.
      }
    }
  }

  public fun toFile(): File = File(toString())

  override fun hashCode(): Int = bytes.hashCode()

  /**
   * Equality is bytewise, so "a/b" and "a\\b" are different paths.
   */
  override fun equals(other: Any?): Boolean {
    return other is Path && other.bytes == bytes
  }

  override fun compareTo(other: Path): Int = bytes.compareTo(other.bytes)

  /**
   * Decodes the bytes as UTF-8; toFile and File.toPath both go through this text.
   */
  override fun toString(): String = bytes.utf8()

  public fun resolve(
    child: String,
  ): Path {
    // The child is parsed without normalization and then joined to this path by e_2.c, which is
    // also passed false.
    return e_2.c(this, e_2.e(Buffer().writeUtf8(child), false), false)
  }

  public companion object Factory {

    @JvmField
    public val SEPARATOR: String = File.separator

    /**
     * normalize defaults to false, so the text is kept as written unless normalization is
     * requested.
     */
    @JvmStatic
    public fun String.toPath(
      normalize: Boolean = false,
    ): Path = e_2.e(Buffer().writeUtf8(this), normalize)

    @JvmStatic
    public fun File.toPath(): Path {
      return toString().toPath()
    }
  }
}
