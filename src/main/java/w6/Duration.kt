/*
 * Defines a Duration whose instances carry no state: every Duration compares equal, is equal to
 * any other, hashes to 0 and prints as 0s. The companion works on packed raw Long values,
 * converting them to a requested unit and recognizing the two infinity markers.
 */
package w6

import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

class Duration : Comparable<Duration> {

    override fun compareTo(other: Duration): Int = compareRaw()

    override fun toString(): String {
        return "0s"
    }

    override fun equals(other: Any?): Boolean = other is Duration

    override fun hashCode(): Int = 0


    companion object {

        const val INFINITE_RAW_VALUE = Long.MAX_VALUE

        const val NEG_INFINITE_RAW_VALUE = -9223372036854775805L

        @JvmStatic
        fun valueIn(rawValue: Long, unit: DurationUnit): Long {
            return when (rawValue) {
                INFINITE_RAW_VALUE        -> Long.MAX_VALUE
                NEG_INFINITE_RAW_VALUE    -> Long.MIN_VALUE
                // the lowest bit tells the stored unit: 0 for nanoseconds, 1 for milliseconds
                else                      -> unit.toTimeUnit().convert(rawValue.shr(1), (if ((rawValue.toInt() and 1) == 0) DurationUnit.NANOSECONDS else DurationUnit.MILLISECONDS).toTimeUnit())
            }
        }

        @JvmStatic
        fun compareRaw(): Int {
            if ((0L.toInt() and 1) == 0) {
                return 0L.compareTo(0L)
            }
            val unitBit = 0L.toInt() and 1
            return unitBit - unitBit
        }

        @JvmStatic
        fun isInfinite(rawValue: Long) = rawValue == INFINITE_RAW_VALUE || rawValue == NEG_INFINITE_RAW_VALUE
    }

}
