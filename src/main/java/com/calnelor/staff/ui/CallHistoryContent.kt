/*
 * Renders the staff activity screen: a filter-chip row followed by one list that merges call
 * events and callback requests. buildActivityTimeline filters and orders the rows for the selected
 * filter. Each ActivityItem is drawn as a CallRow or a CallbackRow, and that row is busy while its
 * id is in the owning state's actioningIds. Row buttons report the item's id through the callbacks
 * passed in, and the Call button opens the dialer here. LoadedList and ListRow are generic helpers
 * shared with other lists in this package.
 */
package com.calnelor.staff.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto

/** The merged call and callback timeline with its filter chips and row actions. */
@Composable
fun CallHistoryContent(
    state: CallHistoryUiState,
    callbacks: CallbacksUiState,
    selectedFilter: ActivityFilter,
    onSelectFilter: (ActivityFilter) -> Unit,
    onMarkAnswered: (Long) -> Unit,
    onTrash: (Long) -> Unit,
    onMarkCallbackHandled: (Long) -> Unit,
    onReopenCallback: (Long) -> Unit,
    onTrashCallback: (Long) -> Unit,
) {
    val context = LocalContext.current
    // A null URI does nothing; ACTION_DIAL only opens the dialer with the number filled in and
    // places no call.
    val dial: (String?) -> Unit = { uri ->
        if (uri != null) context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uri)))
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per ActivityFilter constant in declaration order, labelled by
            // humanize of its lowercased name.
            ActivityFilter.entries.forEach { filter ->
                FilterChip(
                    selected = filter == selectedFilter,
                    onClick = { onSelectFilter(filter) },
                    label = { Text(humanize(filter.name.lowercase())) },
                )
            }
        }
        // The spinner waits for both lists to have loaded once. Errors show in the order
        // call-list, callback-list, then action error, with nulls dropped. Keys must be unique
        // across calls and callbacks because LazyColumn rejects duplicate keys.
        LoadedList(
            firstLoadPending = !state.loaded || !callbacks.loaded,
            errors = listOfNotNull(state.error, callbacks.error, state.actionError),
            items = buildActivityTimeline(state.events, callbacks.items, selectedFilter),
            emptyText = "No call activity.",
            key = { it.key },
        ) { item ->
            when (item) {
                is ActivityItem.Call -> CallRow(item.event, item.event.id in state.actioningIds, onMarkAnswered, onTrash, dial)
                is ActivityItem.Callback -> CallbackRow(
                    item.callback,
                    item.callback.id in callbacks.actioningIds,
                    onMarkCallbackHandled,
                    onReopenCallback,
                    onTrashCallback,
                    dial,
                )
            }
        }
    }
}

@Composable
private fun CallRow(
    call: CallEventDto,
    busy: Boolean,
    onMarkAnswered: (Long) -> Unit,
    onTrash: (Long) -> Unit,
    dial: (String?) -> Unit,
) {
    // A local copy lets the null check smart-cast id to Long inside the action lambdas.
    val id = call.id
    ListRow(
        lines = listOfNotNull(
            "Room ${call.roomNumber ?: "—"} · Call",
            departmentDisplay(call),
            statusDisplay(call),
            formatIso8601(call.initiatedAt),
            guestPhoneDisplay(call),
            if (isAnswered(call)) "Answered ${answeredAtDisplay(call)}" else null,
        ),
        busy = busy,
        actions = listOfNotNull(
            if (id != null && canMarkAnswered(call)) "Mark answered" to { onMarkAnswered(id) } else null,
            if (id != null && canBeTrashed(call)) "Move to Trash" to { onTrash(id) } else null,
            if (canCallGuest(call)) "Call" to { dial(telUriFor(call.guestPhoneNumber)) } else null,
        ),
    )
}

@Composable
private fun CallbackRow(
    callback: CallbackDto,
    busy: Boolean,
    onMarkHandled: (Long) -> Unit,
    onReopen: (Long) -> Unit,
    onTrash: (Long) -> Unit,
    dial: (String?) -> Unit,
) {
    val id = callback.id
    // The same pattern as CallRow, except that Mark handled and Reopen exclude each other through
    // isPending and isHandled.
    ListRow(
        lines = listOfNotNull(
            "Room ${callback.roomNumber ?: "—"} · Callback",
            departmentDisplay(callback),
            statusDisplay(callback),
            "Requested ${createdAtDisplay(callback)}",
            guestPhoneDisplay(callback),
            if (isHandled(callback)) "Handled by ${callback.handledByName ?: "—"} · ${handledAtDisplay(callback)}" else null,
        ),
        busy = busy,
        actions = listOfNotNull(
            if (id != null && isPending(callback)) "Mark handled" to { onMarkHandled(id) } else null,
            if (id != null && isHandled(callback)) "Reopen" to { onReopen(id) } else null,
            if (id != null && canBeTrashed(callback)) "Move to Trash" to { onTrash(id) } else null,
            if (canCallGuest(callback)) "Call" to { dial(telUriFor(callback.mobileNumber)) } else null,
        ),
    )
}

/** A list's body: progress before its first load, any errors, then the rows or a plain empty text. */
@Composable
internal fun <T> LoadedList(
    firstLoadPending: Boolean,
    errors: List<String>,
    items: List<T>,
    emptyText: String,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    // Errors always sit above the body, so a failed refresh shows alongside the rows already
    // loaded.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        errors.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // The spinner shows only while nothing is listed and the first load is still pending.
            // After that an empty list shows emptyText, and a refresh keeps existing rows visible
            // instead of a spinner.
            items.isEmpty() && firstLoadPending -> CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            items.isEmpty() -> Text(emptyText, modifier = Modifier.padding(vertical = 16.dp))
            else -> LazyColumn { items(items, key = key) { row(it) } }
        }
    }
}

/** One row: a title line, detail lines and its actions, which are disabled while [busy]. */
@Composable
internal fun ListRow(lines: List<String>, busy: Boolean = false, actions: List<Pair<String, () -> Unit>> = emptyList()) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // lines must not be empty, because first() throws on an empty list; both row builders
        // always include their title line.
        Text(lines.first(), style = MaterialTheme.typography.titleMedium)
        lines.drop(1).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Row {
            actions.forEach { (label, onClick) ->
                TextButton(onClick = onClick, enabled = !busy) { Text(label) }
            }
        }
    }
    HorizontalDivider()
}
