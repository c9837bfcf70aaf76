/*
 * Pure state transitions for per-row actions on calls and callbacks. Marking adds an id to
 * actioningIds, and each outcome (cleared, failed, replaced or removed) takes it out again, so a
 * started action must end in one of them or its row stays marked. The call reducers also manage
 * actionError: marking and replacing clear it, failing sets it, and clearing or removing leave it
 * as it is.
 */
package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto

fun CallHistoryUiState.markingCall(id: Long): CallHistoryUiState =
    copy(actioningIds = actioningIds + id, actionError = null)

fun CallHistoryUiState.callActionCleared(id: Long): CallHistoryUiState =
    copy(actioningIds = actioningIds - id)

fun CallHistoryUiState.callActionFailed(id: Long, message: String): CallHistoryUiState =
    copy(actioningIds = actioningIds - id, actionError = message)

/**
 * Rows are matched by id. If none match, events stay unchanged but the id is still cleared.
 */
fun CallHistoryUiState.replacingCall(id: Long, updated: CallEventDto): CallHistoryUiState =
    copy(
        events = events.map { if (it.id == id) updated else it },
        actioningIds = actioningIds - id,
        actionError = null,
    )

fun CallHistoryUiState.removingCall(id: Long): CallHistoryUiState =
    copy(
        events = events.filterNot { it.id == id },
        actioningIds = actioningIds - id,
    )

fun CallbacksUiState.markingCallback(id: Long): CallbacksUiState =
    copy(actioningIds = actioningIds + id)

fun CallbacksUiState.callbackActionCleared(id: Long): CallbacksUiState =
    copy(actioningIds = actioningIds - id)

fun CallbacksUiState.replacingCallback(id: Long, updated: CallbackDto): CallbacksUiState =
    copy(
        items = items.map { if (it.id == id) updated else it },
        actioningIds = actioningIds - id,
    )

fun CallbacksUiState.removingCallback(id: Long): CallbacksUiState =
    copy(
        items = items.filterNot { it.id == id },
        actioningIds = actioningIds - id,
    )
