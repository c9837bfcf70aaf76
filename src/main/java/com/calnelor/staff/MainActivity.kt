/*
 * Hosts the staff app's Compose UI in one activity and picks a screen from the login session: a
 * blank splash while the session is checked, the login form when logged out, and the home screen
 * when logged in. Intents from both onCreate and onNewIntent are kept in observable state. Once
 * the user is logged in, StaffApp uses an intent asking for call history to open that tab with its
 * filter, then clears the state through a callback. While logged in, call history refreshes on
 * each resume and on bus signals that arrive while the activity is resumed.
 */
package com.calnelor.staff

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calnelor.staff.messaging.CallHistoryRefreshBus
import com.calnelor.staff.notifications.RoomCallNotifications
import com.calnelor.staff.ui.ActivityFilter
import com.calnelor.staff.ui.HomeTab
import com.calnelor.staff.ui.LoginScreen
import com.calnelor.staff.ui.Session
import com.calnelor.staff.ui.StaffHomeScreen
import com.calnelor.staff.ui.StaffViewModel

class MainActivity : ComponentActivity() {
    /** The intent to act on (a notification's tab and filter); null once StaffApp consumed it. */
    private var navIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Storing the launch intent means a notification that cold-starts the activity goes
        // through the same path as one delivered to onNewIntent.
        navIntent = intent
        // RoomCallNotifications posts only with this permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            MaterialTheme {
                // Resetting navIntent to null keeps the intent from being applied again if the
                // LOGGED_IN branch leaves and re-enters composition, for example after logout and
                // login, because its LaunchedEffect would restart with the same key.
                StaffApp(navIntent = navIntent, onNavConsumed = { navIntent = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the state restarts StaffApp's navIntent effect, so a notification tapped while
        // the activity is already running still switches the tab.
        navIntent = intent
    }
}

@Composable
fun StaffApp(
    navIntent: Intent?,
    onNavConsumed: () -> Unit,
    viewModel: StaffViewModel = viewModel(),
) {
    when (viewModel.session) {
        Session.CHECKING  -> Splash()
        Session.LOGGED_OUT -> LoginScreen(state = viewModel.loginState, onLogin = viewModel::login)
        Session.LOGGED_IN -> {
            // Refresca la lista de llamadas cada vez que la app vuelve al primer plano.
            CallHistoryAutoRefresh(onSignal = viewModel::refreshCallHistoryFromSignal)
            // This is keyed on Unit, so it runs each time the LOGGED_IN branch enters composition;
            // the loaded flags stop data that is already loaded from being fetched again.
            LaunchedEffect(Unit) {
                if (!viewModel.callHistoryState.loaded) viewModel.loadCallHistory()
                if (!viewModel.callbacksState.loaded) viewModel.loadCallbacks()
            }
            LaunchedEffect(viewModel.homeTab) {
                // This restarts on every tab change, so requests load the first time the REQUESTS
                // tab is shown, and hasLoaded skips later visits.
                if (viewModel.homeTab == HomeTab.REQUESTS && !viewModel.requestsState.hasLoaded) viewModel.loadRequests()
            }
            // Si el intent pide el historial de llamadas → abrir esa pestaña con su filtro.
            LaunchedEffect(navIntent) {
                val intent = navIntent ?: return@LaunchedEffect
                // An intent without this tab value is never consumed and leaves navigation
                // unchanged.
                if (intent.getStringExtra(RoomCallNotifications.EXTRA_OPEN_TAB) == RoomCallNotifications.TAB_CALL_HISTORY) {
                    viewModel.openCallHistory(
                        ActivityFilter.fromKey(intent.getStringExtra(RoomCallNotifications.EXTRA_ACTIVITY_FILTER)),
                    )
                    onNavConsumed()
                }
            }
            // The refresh action reloads only the requests on the REQUESTS tab and the activity
            // data on any other tab.
            StaffHomeScreen(
                profile = viewModel.profile,
                callHistoryState = viewModel.callHistoryState,
                callbacksState = viewModel.callbacksState,
                activityFilter = viewModel.activityFilter,
                onSelectActivityFilter = viewModel::selectActivityFilter,
                onMarkCallAnswered = viewModel::markCallAnswered,
                onTrashCall = viewModel::trashCallEvent,
                onMarkCallbackHandled = viewModel::markCallbackHandled,
                onReopenCallback = viewModel::reopenCallback,
                onTrashCallback = viewModel::trashCallback,
                onRefresh = {
                    if (viewModel.homeTab == HomeTab.REQUESTS) viewModel.loadRequests() else viewModel.loadActivity()
                },
                onLogout = viewModel::logout,
                homeTab = viewModel.homeTab,
                onSelectTab = viewModel::selectTab,
                requestsState = viewModel.requestsState,
            )
        }
    }
}

@Composable
private fun CallHistoryAutoRefresh(onSignal: () -> Unit) {
    val context = LocalContext.current
    // When no owner is found, this returns early and nothing is registered, so automatic refresh
    // is silently off.
    val lifecycleOwner = remember(context) { context.findLifecycleOwner() } ?: return
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onSignal()
        }
        // Adding an observer brings it up to the current lifecycle state, so an activity that is
        // already resumed fires ON_RESUME at once, and onSignal runs on first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(lifecycleOwner) {
        CallHistoryRefreshBus.events.collect {
            // A signal that arrives while the activity is paused or stopped is dropped, not
            // queued; the next ON_RESUME refreshes anyway.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                onSignal()
            }
        }
    }
}

/**
 * This unwraps nested ContextWrappers until one is a LifecycleOwner, and returns null when the
 * chain ends at a base context that is not a wrapper.
 */
private fun Context.findLifecycleOwner(): LifecycleOwner? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is LifecycleOwner) return context
        context = context.baseContext
    }
    return null
}

@Composable
private fun Splash() {
    // An empty, background-coloured surface fills the screen while the session check runs.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {}
}
