/*
 * Static helpers. b returns a PathBuilder with one line already in it, and c converts a duration
 * to milliseconds before passing it on with a key. d formats the first argCount entries of an
 * array, and a computes a scaled length.
 */
package androidx.compose.animation

import androidx.compose.ui.graphics.vector.PathBuilder
import java.util.Arrays
import java.util.concurrent.TimeUnit

object d_2 {

    /**
     * Returns the builder itself, so a caller can still append segments after the line from (x1,
     * y1) to (x2, y2).
     */
    @JvmStatic
    fun b(x1: Float, y1: Float, x2: Float, y2: Float): PathBuilder {
        val pathBuilder = PathBuilder()
        pathBuilder.moveTo(x1, y1)
        pathBuilder.lineTo(x2, y2)
        return pathBuilder
    }

    /**
     * The duration is normalized first: 2 with TimeUnit.SECONDS is passed as 2000.
     */
    @JvmStatic
    fun c(unit: TimeUnit, duration: Long, key: String?): com.applovin.impl.sdk.d.b_2 =
        com.applovin.impl.sdk.d.b_2.a(key, unit.toMillis(duration))

    // The last parameter describes the formatted expression; it is not needed for the result.
    @JvmStatic
    fun d(args: Array<Any?>, argCount: Int, format: String, @Suppress("UNUSED_PARAMETER") expression: String?): String =
        java.lang.String.format(format, *Arrays.copyOf(args, argCount))

    /**
     * Offset is added before the multiply: scale 2, size 10, offset 4 and dimen 3 give (20 + 4) ×
     * 3 = 72.
     */
    @JvmStatic
    fun a(scale: Float, size: Float, offset: Float, dimen: Float): Float =
        (scale * size + offset) * dimen
}
