/*
 * Gives reflective access to Throwable.addSuppressed and a Random factory. The method lookup runs
 * once, on first use of SuppressedMethodHolder. If no matching method exists, the field is null
 * and addSuppressed does nothing.
 */
package util.compat

import java.lang.reflect.Method
import kotlin.random.Random

internal open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    open fun createRandom(): Random = kotlin.random.FallbackThreadLocalRandom()

    object SuppressedMethodHolder {
        @JvmField
        val addSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.find {
                // This matches only the overload whose single parameter is Throwable.
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            throwableMethods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
