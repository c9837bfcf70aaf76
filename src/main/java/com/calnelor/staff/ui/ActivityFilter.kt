/*
 * Turns a filter string from a notification intent into the timeline filter.
 */
package com.calnelor.staff.ui

import com.calnelor.staff.notifications.RoomCallNotifications

/** Which events the merged Call Activity timeline shows. */
enum class ActivityFilter {
    ALL, CALLS, CALLBACKS;

    companion object {
        /**
         * The key is lowercased first. Null or unknown keys give ALL.
         */
        fun fromKey(key: String?): ActivityFilter = when (key?.lowercase()) {
            RoomCallNotifications.FILTER_CALLS -> CALLS
            RoomCallNotifications.FILTER_CALLBACKS -> CALLBACKS
            else -> ALL
        }
    }
}
