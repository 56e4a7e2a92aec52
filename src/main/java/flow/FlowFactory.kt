package flow

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Event flows of the view models: no replay (a new collector does not get an old page again), one
 * buffered value so emit never suspends, and the oldest value dropped if a collector falls behind.
 */
object FlowFactory {
    fun <T> createSharedFlow(): MutableSharedFlow<T> =
        MutableSharedFlow(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
