/*
 * Closed range of characters built on CharProgression, where start and endInclusive simply map to
 * first and last. The range is empty when first is greater than last.
 */
package util.chars

public class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive), ClosedRange<Char> {

    override val start: Char
        get() = first

    override val endInclusive: Char
        get() = last

    public override fun isEmpty(): Boolean {
        return first > last
    }

    /**
     * All empty ranges are equal whatever their bounds, so 'b'..'a' equals 'z'..'y'.
     */
    override fun equals(other: Any?): Boolean {
        return other is CharRange &&
                ((isEmpty() && other.isEmpty()) ||
                        (start == other.start && endInclusive == other.endInclusive))
    }

    override fun hashCode(): Int {
        // All empty ranges hash to -1, which keeps hashCode consistent with equals; 'a'..'c'
        // hashes to 97*31+99 = 3106.
        return if (isEmpty()) -1 else start.toInt() * 31 + endInclusive.toInt()
    }

    override fun toString(): String {
        return "$start..$endInclusive"
    }

    companion object {
        init {
            CharRange('\u0001', '\u0000')
        }
    }
}
