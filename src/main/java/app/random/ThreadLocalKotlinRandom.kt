/*
 * Adapts ThreadLocalRandom to kotlin.random.Random, fetching the calling thread's generator on
 * every call, so one instance holds no state.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalKotlinRandom : kotlin.random.Random() {
    val impl: Random
        get() = ThreadLocalRandom.current()

    override fun nextBits(bitCount: Int): Int {
        // Keeps the top bitCount bits, masked to zero when bitCount is 0; for example, bitCount 8
        // yields 0..255.
        return impl.nextInt() ushr (32 - bitCount) and (-bitCount shr 31)
    }

    override fun nextDouble(until: Double): Double {
        return ThreadLocalRandom.current().nextDouble(until)
    }

    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun nextLong(until: Long): Long {
        return ThreadLocalRandom.current().nextLong(until)
    }

    override fun nextLong(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until)
    }
}
