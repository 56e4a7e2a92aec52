package app.list.diff

import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.DiffUtil
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Configuration for an [AsyncDiffer].
 *
 * @param T Type of the items compared by [diffCallback].
 */
class AsyncDifferConfig<T>(
    /**
     * The executor used for Diff calculations.
     */
    val backgroundExecutor: Executor,

    /**
     * ItemCallback for calculating diffs.
     */
    val diffCallback: DiffUtil.ItemCallback<T>,
) {
    /**
     * The executor on which list update callbacks run, or null for the default
     * main thread executor.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    val mainThreadExecutor: Executor? = null

    /** Builder class for [AsyncDifferConfig].  */
    class Builder<T>(private val diffCallback: DiffUtil.ItemCallback<T>) {
        private var mainThreadExecutor: Executor? = null

        companion object {
            /**
             * Held in the companion object, so one lock is shared by every builder.
             */
            private val sExecutorLock = Any()

            /**
             * Shared by every builder for the same reason; it stays null until something assigns
             * it.
             */
            private var sDiffExecutor: ExecutorService? = null
        }
    }
}
