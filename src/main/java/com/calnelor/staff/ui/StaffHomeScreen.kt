/*
 * Draws the staff home screen: a coloured top bar with title, staff name, notification bell,
 * refresh and logout, then a tab row that swaps between a requests list and the call history view.
 * All data arrives as parameters and every user action leaves through a callback, so the shown
 * composables keep no state of their own. The selected tab comes from the caller, and tapping a
 * tab only reports it through onSelectTab. RequestsContent maps each request into the shared
 * LoadedList and ListRow layout, and NotificationsAction draws the bell with an unread badge that
 * is clickable only when a handler is supplied.
 */
package com.calnelor.staff.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calnelor.staff.R
import com.calnelor.staff.data.remote.StaffProfile

/**
 * With the trailing defaults, a caller gets the call history tab, no badge, a bell that cannot be
 * tapped, tab clicks that do nothing, and an empty RequestsUiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffHomeScreen(
    profile: StaffProfile?,
    callHistoryState: CallHistoryUiState,
    callbacksState: CallbacksUiState,
    activityFilter: ActivityFilter,
    onSelectActivityFilter: (ActivityFilter) -> Unit,
    onMarkCallAnswered: (Long) -> Unit,
    onTrashCall: (Long) -> Unit,
    onMarkCallbackHandled: (Long) -> Unit,
    onReopenCallback: (Long) -> Unit,
    onTrashCallback: (Long) -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    unreadNotificationCount: Int = 0,
    onOpenNotifications: (() -> Unit)? = null,
    homeTab: HomeTab = HomeTab.CALL_HISTORY,
    onSelectTab: (HomeTab) -> Unit = {},
    requestsState: RequestsUiState = RequestsUiState(),
) {
    val staffName = staffHeaderText(profile)
    // Refresh is disabled while either call history or callbacks is loading, which blocks a second
    // refresh mid-load; the requests state plays no part in this flag.
    val isRefreshing = callHistoryState.isLoading || callbacksState.isLoading
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Lakeside Staff")
                        // A blank header text from staffHeaderText leaves the title as a single
                        // line.
                        if (staffName.isNotBlank()) {
                            Text(
                                text = staffName,
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                actions = {
                    NotificationsAction(
                        unreadCount = unreadNotificationCount,
                        onClick = onOpenNotifications,
                    )
                    val actionColors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    )
                    TextButton(
                        onClick = onRefresh,
                        enabled = !isRefreshing,
                        colors = actionColors,
                    ) {
                        Text(stringResource(R.string.staff_home_refresh))
                    }
                    TextButton(
                        onClick = onLogout,
                        colors = actionColors,
                    ) {
                        Text(stringResource(R.string.staff_home_logout))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The indicator position comes from the enum ordinal, and the tabs below are emitted
            // in HomeTab.entries order, so both follow the enum's declaration order and stay
            // aligned.
            TabRow(selectedTabIndex = homeTab.ordinal) {
                HomeTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == homeTab,
                        onClick = { onSelectTab(tab) },
                        text = { Text(if (tab == HomeTab.REQUESTS) "Requests" else "Call History") },
                    )
                }
            }
            // Any value other than REQUESTS falls to the call history branch, so a new enum entry
            // would show call history until handled here.
            if (homeTab == HomeTab.REQUESTS) {
                RequestsContent(requestsState)
            } else {
                CallHistoryContent(
                    state = callHistoryState,
                    callbacks = callbacksState,
                    selectedFilter = activityFilter,
                    onSelectFilter = onSelectActivityFilter,
                    onMarkAnswered = onMarkCallAnswered,
                    onTrash = onTrashCall,
                    onMarkCallbackHandled = onMarkCallbackHandled,
                    onReopenCallback = onReopenCallback,
                    onTrashCallback = onTrashCallback,
                )
            }
        }
    }
}

@Composable
private fun RequestsContent(state: RequestsUiState) {
    // The list counts as pending until hasLoaded is true, and a null error becomes an empty error
    // list. A request without an id is keyed by its hashCode instead.
    LoadedList(
        firstLoadPending = !state.hasLoaded,
        errors = listOfNotNull(state.error),
        items = state.items,
        emptyText = "No requests.",
        key = { it.id ?: it.hashCode() },
    ) { request ->
        ListRow(
            lines = listOfNotNull(
                "Room ${request.roomNumber ?: "—"} · ${requestTypeDisplay(request)}",
                departmentDisplay(request),
                statusDisplay(request),
                request.message?.takeIf { it.isNotBlank() },
                createdAtDisplay(request),
            ),
        )
    }
}

@Composable
private fun NotificationsAction(
    unreadCount: Int,
    onClick: (() -> Unit)?,
) {
    // The unread count goes into the content description, so screen readers announce it even
    // though the badge text may be capped.
    val description = if (unreadCount > 0) {
        "Notifications, $unreadCount unread"
    } else {
        "Notifications"
    }
    val content: @Composable () -> Unit = {
        BadgedBox(
            badge = {
                if (unreadCount > 0) {
                    Badge {
                        // A count of 7 shows "7" and 150 shows "99+". A zero or negative count
                        // produces no badge at all because of the check above.
                        Text(if (unreadCount > 99) "99+" else unreadCount.toString())
                    }
                }
            },
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_notifications),
                contentDescription = description,
            )
        }
    }
    // The same content lambda is placed in either container, so the icon and badge look the same
    // whether or not the bell is clickable.
    if (onClick != null) {
        IconButton(
            onClick = onClick,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) { content() }
    } else {
        // Without a click handler the bell is shown in a box of the same size as an icon button.
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}
