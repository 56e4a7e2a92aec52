/*
 * Gathers standalone helpers: coroutine scopes, channels and deferreds, draining a queue into a
 * reactive subscriber, finding the Application from a context, vendor ROM detection, image
 * downsampling, reading a whole stream, and small array, char, random and okio segment utilities.
 * Apart from the constants at the top, the functions share no state. The ROM checks all read
 * system properties through getSystemProperty, which reaches android.os.SystemProperties by
 * reflection and turns any failure into an empty string.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import functions.BooleanSupplier
import io.reactivex.exceptions.ProtocolViolationException
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.Queue
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.AbstractChannel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.internal.v_2
import kotlinx.coroutines.q_2
import okio.SegmentedByteString
import plugins.ErrorPlugins
import streams.Subscriber
import util.chars.IntSpan

private const val CLOSED_MARKER = "CLOSED"

val CLOSED_TOKEN = v_2(CLOSED_MARKER)

/**
 * Returns the radix unchanged when it passes the range check against Character.MIN_RADIX and
 * MAX_RADIX; otherwise require throws IllegalArgumentException with the message built below.
 */
fun checkRadix(radix: Int): Int {
    require(radix in IntSpan(Character.MIN_RADIX, Character.MAX_RADIX)) {
        "radix $radix was not in valid range ${IntSpan(
            Character.MIN_RADIX,
            Character.MAX_RADIX
        )}"
    }
    return radix
}

/**
 * The violation goes to ErrorPlugins.onError instead of being thrown, so the caller carries on
 * after reporting.
 */
fun reportResubscription(consumer: Class<*>) {
    val name = consumer.name
    ErrorPlugins.onError(
        ProtocolViolationException(
            "It is not allowed to subscribe with a(n) $name multiple times. " +
                    "Please create a fresh instance of $name and subscribe that to the target source instead."
        )
    )
}

fun <E> createChannel(capacity: Int = 0, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): kotlinx.coroutines.channels.c<E> {

    // The capacity picks the constructor. -2 gets a constant buffer size under SUSPEND and a size
    // of 1 otherwise. -1 and Int.MAX_VALUE get their own types. 0 with SUSPEND gets a third type,
    // and 0 with any other overflow gets a buffer of 1. Any other value becomes a buffer of that
    // size, except 1 with DROP_OLDEST, which takes the -1 path.
    val channel: AbstractChannel<E> = when (capacity) {
        // BUFFERED
        -2 -> kotlinx.coroutines.channels.b_2<E>(
            if (onBufferOverflow == BufferOverflow.SUSPEND) kotlinx.coroutines.channels.c.a_2.b else 1,
            onBufferOverflow,
            null
        )
        // CONFLATED
        -1 -> {
            // The -1 path already drops older values, so any overflow setting other than SUSPEND
            // is rejected with IllegalArgumentException.
            require(onBufferOverflow == BufferOverflow.SUSPEND) {
                "CONFLATED capacity cannot be used with non-default onBufferOverflow"
            }
            kotlinx.coroutines.channels.i_2<E>(null)
        }
        // UNLIMITED
        Int.MAX_VALUE -> kotlinx.coroutines.channels.j_2<E>(null)
        // RENDEZVOUS
        0 -> when (onBufferOverflow) {
            BufferOverflow.SUSPEND -> kotlinx.coroutines.channels.p_2<E>(null)
            else -> kotlinx.coroutines.channels.b_2<E>(1, onBufferOverflow, null)
        }
        else -> {
            if (capacity == 1 && onBufferOverflow == BufferOverflow.DROP_OLDEST) {
                kotlinx.coroutines.channels.i_2<E>(null)
            } else {
                kotlinx.coroutines.channels.b_2<E>(capacity, onBufferOverflow, null)
            }
        }
    }
    return channel
}

/**
 * With no pending cause, a failure in close propagates. With a cause, the close failure is
 * attached to it as suppressed and swallowed, so the original cause stays the primary error; a
 * null receiver is skipped.
 */
fun Closeable?.closeFinally(cause: Throwable?) {
    if (this != null) {
        if (cause == null) {
            close()
        } else {
            try {
                close()
            } catch (closeException: Throwable) {
                ExceptionUtils.addSuppressed(cause, closeException)
            }
        }
    }
}

fun <T> createDeferred(): kotlinx.coroutines.p_2<T> {
    return q_2<T>(null)
}

fun createCoroutineScope(context: CoroutineContext): CoroutineScope {
    return kotlinx.coroutines.internal.e_2(
        if (context[Job] != null) context else context + com.lzf.easyfloat.utils.a_2.b()
    )
}

/**
 * Negative sizes throw IllegalArgumentException; the cast is unchecked, and every slot starts as
 * null.
 */
fun <E> newNonNegativeArray(size: Int): Array<E?> {
    require(size >= 0) { "capacity must be non-negative." }
    @Suppress("UNCHECKED_CAST")
    return arrayOfNulls<Any?>(size) as Array<E?>
}

fun emptyRangeMessage(from: Any, until: Any): String = "Random range is empty: [$from, $until)."

/**
 * A scope without a Job in its context cannot be cancelled, so error throws IllegalStateException
 * instead.
 */
fun cancelScope(scope: CoroutineScope) {
    val job = scope.coroutineContext[Job]
        ?: error("Scope cannot be cancelled because it does not have a job: $scope")
    job.cancel()
}

/**
 * copyOf truncates, or pads with null when newSize is larger.
 */
fun Array<Any?>.copyArray(newSize: Int): Array<Any?> {
    return copyOf(newSize)
}

// Runs the block in a child scope of the caller's context, returning its result or the suspension marker
fun <R> runInScope(block: suspend CoroutineScope.() -> R, continuation: Continuation<R>): Any? {
    val coroutine = kotlinx.coroutines.internal.s_2<R>(continuation.context, continuation)
    return kotlin.reflect.p_2.D(coroutine, coroutine, block)
}

fun equalChar(
    c: Char,
    other: Char,
    ignoreCase: Boolean
): Boolean {
    // Upper-casing alone does not make every case pair equal, so the lower-case forms of the
    // upper-cased characters are compared as well.
    if (c == other) return true
    if (!ignoreCase) return false
    val upper = Character.toUpperCase(c)
    val otherUpper = Character.toUpperCase(other)
    return upper == otherUpper || Character.toLowerCase(upper) == Character.toLowerCase(otherUpper)
}

/**
 * Gives the index of the highest set bit. For 40 (binary 101000), numberOfLeadingZeros is 26, so
 * the result is 32 - 1 - 26 = 5. Zero gives -1, and any negative value gives 31.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun floorLog2(value: Int): Int = Integer.SIZE - 1 - Integer.numberOfLeadingZeros(value)

/**
 * Walks the baseContext chain through wrappers; when the chain leaves ContextWrapper without
 * meeting an Application, it throws IllegalStateException.
 */
fun Context.findApplication(): Application {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is Application) {
            return ctx
        }
        ctx = ctx.baseContext
    }
    throw IllegalStateException("Could not find an Application in the given context: $this")
}

/**
 * Takes the smaller of the two integer ratios and rounds it down to a power of two, but never
 * below 1. For example, 4000x3000 against 1000x1000 gives ratios 4 and 3, so min 3 rounds to 2. A
 * zero target dimension throws ArithmeticException.
 */
fun calculateSampleSize(actualWidth: Int, actualHeight: Int, targetWidth: Int, targetHeight: Int): Int {
    val powerOfTwoSampleSizeForX: Int = actualWidth / targetWidth
    val powerOfTwoSampleSizeForY: Int = actualHeight / targetHeight
    val powerOfTwoSampleSize: Int = kotlin.comparisons.maxOf(1, kotlin.comparisons.minOf(powerOfTwoSampleSizeForX, powerOfTwoSampleSizeForY).takeHighestOneBit())

    if (Log.isLoggable("Utils", Log.VERBOSE) && powerOfTwoSampleSize > 1) {
        Log.v("Utils", "Downsampling WEBP" +
                ", sampleSize: " + powerOfTwoSampleSize +
                ", target dimens: [" + targetWidth + "x" + targetHeight + "]" +
                ", actual dimens: [" + actualWidth + "x" + actualHeight + "]")
    }

    return powerOfTwoSampleSize
}

/**
 * Both reads return an empty string on other ROMs, so those never match. A match means the
 * property contains the 3.0 marker, equals the plain version-3 string, or contains the 3.1 marker.
 */
fun isEmui3(): Boolean {
    val emuiVersion = if (isEmui()) getSystemProperty("ro.build.version.emui") else ""
    if (emuiVersion.contains("EmotionUI_3.0")) {
        return true
    }
    val version = if (isEmui()) getSystemProperty("ro.build.version.emui") else ""
    return "EmotionUI 3" == version || version.contains("EmotionUI_3.1")
}


fun isFlyme4(): Boolean {
    var inner: String

    val display = getSystemProperty("ro.build.display.id")
    val flyme = "flyme"

    // The display id counts only when it contains the marker, ignoring case; otherwise inner stays
    // empty and the result is false.
    if (display.toLowerCase().contains(flyme)) {
        inner = getSystemProperty("ro.build.display.id")
    } else {
        inner = ""

    }

    return if (inner.isEmpty()) {
        false
    } else {
        try {
            // A single digit is read at a fixed offset: index 9 when the id contains "os",
            // otherwise index 6. A non-digit there gives false.
            if (inner.toLowerCase().contains("os")) {
                inner.substring(9, 10)
            } else {
                inner.substring(6, 7)
            }.toInt() >= 4
        } catch (e: NumberFormatException) {
            false
        }

    }
}


fun isMiui6(): Boolean {
    val version: String
    version = if (isMiui()) {
        getSystemProperty("ro.miui.ui.version.name")
    } else {
        ""
    }

    return if (version.isNullOrEmpty()) {
        false
    } else {
        try {
            // The first character is dropped before parsing, so "V12" parses as 12 and passes; a
            // non-numeric rest gives false.
            Integer.valueOf(version.substring(1)) >= 6
        } catch (e: NumberFormatException) {
            false
        }

    }
}

/**
 * Treats the span as inclusive at both ends. When last is Int.MAX_VALUE, end + 1 would overflow,
 * so the draw is shifted down one and back up. For example, 5..Int.MAX_VALUE becomes nextInt(4,
 * Int.MAX_VALUE) + 1. The whole Int range falls through to plain nextInt().
 */
fun Random.next(range: IntSpan): Int {
    if (range.isEmpty())
        throw IllegalArgumentException("Cannot get random in empty range: $range")

    val end = range.last
    return if (end < Int.MAX_VALUE) {
        nextInt(range.first, end + 1)
    } else {
        val begin = range.first
        if (begin > Int.MIN_VALUE) {
            nextInt(begin - 1, end) + 1
        } else {
            nextInt()
        }
    }
}

/**
 * A scope with no Job in its context counts as active.
 */
fun CoroutineScope.isScopeActive(): Boolean {
    val context = coroutineContext
    val job = context[Job]
    return job?.isActive ?: true
}

fun isEmui(): Boolean {
    val emuiVersion: String?
    emuiVersion = getSystemProperty("ro.build.version.emui")
    return !TextUtils.isEmpty(emuiVersion)
}

fun isMiui(): Boolean {
    val miuiVersion: String?
    miuiVersion = getSystemProperty("ro.miui.ui.version.name")
    return !TextUtils.isEmpty(miuiVersion)
}

/**
 * Requires both the content scheme and the media authority; a null Uri is false.
 */
fun Uri?.isMediaStoreUri(): Boolean = this != null && "content".equals(scheme) && "media".equals(authority)



fun Char.isBlankChar(): Boolean =
    Character.isWhitespace(this) ||
            Character.isSpaceChar(this)

/**
 * The empty-string default covers a property that is not set, and any reflection failure is
 * printed and also yields an empty string.
 */
fun getSystemProperty(propertyName: String?): String {
    var property: String? = null
    try {
        val spClz = Class.forName("android.os.SystemProperties")
        val method = spClz.getMethod("get", String::class.java, String::class.java)
        property = method.invoke(spClz, propertyName, "") as String
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return property?:""
}



/**
 * Reads the data from the stream and returns the data, or null if reading fails.
 */
fun InputStream.readStream(): ByteArray? {
    val baos = ByteArrayOutputStream(16384) // 16 kB

    try {
        val buffer = ByteArray(16384) // 16 kB
        var count = 0

        // Copies chunk by chunk until read returns -1; the stream is left open for the caller to
        // close.
        while ((this.read(buffer).also { count = it }) != -1) {
            baos.write(buffer, 0, count)
        }

        baos.flush()

    } catch (e: IOException) {
        if (Log.isLoggable("Utils", Log.WARN)) {
            Log.w("Utils", "Error reading data from stream", e)
        }
        return null
    }

    return baos.toByteArray()
}

// Return `true` when this source has been exhausted.
fun drainRequested(
    n: Long,
    subscriber: Subscriber<Any?>,
    queue: Queue<Any?>,
    requested: AtomicLong,
    isCancelled: BooleanSupplier
): Boolean {
    var n = n
    var e = n and Long.MIN_VALUE
    while (true) {
        if (e != n) {
            val cancelled = try {
                isCancelled.getAsBoolean()
            } catch (ex: Throwable) {
                ExceptionUtils.throwIfFatal(ex)
                true
            }
            if (cancelled) {
                return true
            }
            val t = queue.poll()
            if (t == null) {
                subscriber.onComplete()
                return true
            }
            subscriber.onNext(t)
            e++
        } else {
            val cancelled = try {
                isCancelled.getAsBoolean()
            } catch (ex: Throwable) {
                ExceptionUtils.throwIfFatal(ex)
                true
            }
            if (cancelled) {
                return true
            }
            if (queue.isEmpty()) {
                subscriber.onComplete()
                return true
            }
            n = requested.get()
            if (n == e) {
                n = requested.addAndGet(-(e and Long.MAX_VALUE))
                if ((n and Long.MAX_VALUE) == 0L) {
                    return false
                }
                e = n and Long.MIN_VALUE
            }
        }
    }
}

fun Array<Any?>.nullifyAt(index: Int) {
    this[index] = null
}

/**
 * toIndex is exclusive, so nullifyRange(2, 4) clears indexes 2 and 3.
 */
fun Array<Any?>.nullifyRange(index: Int, toIndex: Int) =
     (index until toIndex).forEach { idx ->
        this[idx] = null
    }


// Finds the segment holding the byte at pos by a binary search over the directory
fun SegmentedByteString.segmentIndex(pos: Int): Int {
    // The search looks for pos + 1 among the first segments.size entries of the directory, which
    // it treats as sorted cumulative end offsets. On a miss, low is the insertion point, and -low
    // - 1 inverted gives low back. For example, with ends [3, 7], pos 2 matches key 3 at index 0,
    // and pos 3 misses with key 4 and lands on segment 1.
    val directory = directory
    val key = pos + 1
    var low = 0
    var high = segments.size - 1

    while (low <= high) {
        val mid = (low + high) ushr 1
        val midValue = directory[mid]
        when {
            midValue < key -> low = mid + 1
            midValue > key -> high = mid - 1
            else -> return mid
        }
    }
    val notFound = -low - 1
    return notFound.inv()
}
