package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.CallbackDto

/**
 * `loaded` tells "never fetched" apart from a fetch that returned an empty list.
 */
data class CallbacksUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val items: List<CallbackDto> = emptyList(),
    val loaded: Boolean = false,
    /** IDs of callbacks with an action in flight, for per-row spinner/disable. */
    val actioningIds: Set<Long> = emptySet(),
)
