package com.calnelor.staff.messaging

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Pings the call-history list when a room-call or callback-request push arrives. */
object CallHistoryRefreshBus {
    /**
     * One slot with DROP_OLDEST means tryEmit never suspends or fails, and bursts collapse into a
     * single pending refresh.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<Unit> = _events

    /**
     * Safe to call from any thread; with no collector the ping is simply buffered or dropped.
     */
    fun requestRefresh() {
        _events.tryEmit(Unit)
    }
}
