/*
 * Steps through character codes from first toward last by step, including last itself. The range
 * starts out empty when step and the order of the endpoints disagree.
 */
package util.chars

import java.util.NoSuchElementException
import kotlin.collections.CharIterator

class CharProgressionIterator(first: Char, last: Char, private val step: Int) : CharIterator() {
    private val last = last.toInt()
    private var hasRemaining = if (step > 0) first <= last else first >= last
    private var next = if (hasRemaining) first.toInt() else this.last

    override fun hasNext(): Boolean = hasRemaining

    override fun nextChar(): Char {
        val value = next
        // Iteration ends only when next lands exactly on last: that call clears hasRemaining, and
        // any later call throws. For 'a', 'c', 1 it yields a, b, c.
        if (value == last) {
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        }
        else {
            next += step
        }
        return value.toChar()
    }
}
