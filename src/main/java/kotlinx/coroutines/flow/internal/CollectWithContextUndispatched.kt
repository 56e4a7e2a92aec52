package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands [collector] straight to [h] of this operator, without any dispatching in between.
 */
internal suspend fun <S, T> ChannelFlowOperator<S, T>.collectWithContextUndispatched(collector: FlowCollector<T>) {
    // The call runs in the calling coroutine, so any exception it throws reaches the caller
    // directly.
    h(collector)
}
