/*
 * Merges call events and callback requests into one list, newest first, after applying the filter.
 */
package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto

/** Combines calls and callbacks into one time-ordered timeline (newest first). */
fun buildActivityTimeline(
    calls: List<CallEventDto>,
    callbacks: List<CallbackDto>,
    filter: ActivityFilter,
): List<ActivityItem> {
    val items = mutableListOf<ActivityItem>()
    // ALL passes both guards, so both kinds are added.
    if (filter != ActivityFilter.CALLBACKS) calls.forEach { items.add(ActivityItem.Call(it)) }
    if (filter != ActivityFilter.CALLS) callbacks.forEach { items.add(ActivityItem.Callback(it)) }
    // Items with no parsable time map to Long.MIN_VALUE and sort last. The sort is stable, so ties
    // keep calls before callbacks, each in input order.
    return items.sortedByDescending { it.sortMillis ?: Long.MIN_VALUE }
}
