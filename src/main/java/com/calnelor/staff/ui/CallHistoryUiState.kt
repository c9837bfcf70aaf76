package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.CallEventDto

/**
 * Reducers copy this state; actioningIds is a set, so repeated marks of one id collapse into one.
 */
data class CallHistoryUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val events: List<CallEventDto> = emptyList(),
    val loaded: Boolean = false,
    /** Ids of calls with an action in flight. */
    val actioningIds: Set<Long> = emptySet(),
    /** Message of the last failed action, kept apart from [error]. */
    val actionError: String? = null,
)
