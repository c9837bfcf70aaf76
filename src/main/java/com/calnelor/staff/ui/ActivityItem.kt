package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto

/** One row in the merged Call Activity timeline: a logged call or a callback request. */
sealed interface ActivityItem {
    val key: String
    /**
     * Null when the DTO has no parsable timestamp; the timeline sorts such rows last.
     */
    val sortMillis: Long?

    data class Call(val event: CallEventDto) : ActivityItem {
        // The prefix keeps a call and a callback with the same id apart. Without an id, the
        // hashCode is used, so equal DTOs share a key.
        override val key: String get() = "call-${event.id ?: event.hashCode()}"
        override val sortMillis: Long? get() = parseIso8601Millis(event.initiatedAt)
    }

    data class Callback(val callback: CallbackDto) : ActivityItem {
        override val key: String get() = "callback-${callback.id ?: callback.hashCode()}"
        override val sortMillis: Long? get() = parseIso8601Millis(callback.createdAt)
    }
}
