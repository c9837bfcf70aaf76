/*
 * Drives MainActivity through Compose tests, starting from a saved session token and a cached push
 * token, against a TestBackend that serves the home data. The backend field is initialised before
 * the rule launches the activity, so the routes and both tokens are already in place at startup.
 * The tests observe backend.received for request counts, order and headers. They steer the app
 * through the refresh bus, lifecycle moves and a notification intent to check throttled reloads,
 * the 401 return to login, the logout order and notification filtering.
 */
package com.calnelor.staff

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.calnelor.staff.data.PushTokens
import com.calnelor.staff.messaging.CallHistoryRefreshBus
import com.calnelor.staff.messaging.StaffFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** The app started with a stored session and a cached push token. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    /**
     * Constructing TestBackend also points staff.api.baseUrl at its server, so the activity talks
     * to this instance.
     */
    private val backend = TestBackend().apply {
        serveHome()
        tokenStore().saveToken("tok")
        PushTokens.update("push-1")
    }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Matches "METHOD path" exactly, so query strings would not count.
     */
    private fun callLoads() = backend.count("GET /api/staff/call-events")

    @Test fun startWithTokenShowsHomeAndSyncsPushToken() {
        // The header comes from the served profile, with department housekeeping and role label
        // Staff.
        compose.waitForText("Housekeeping · Staff")
        // Exactly one registration is expected from the cached push token once the session is
        // restored.
        compose.await { backend.count("POST /api/staff/device-tokens") == 1 }
        // The profile request must carry the stored token as a bearer token.
        assertEquals("Bearer tok", backend.received.first { it.path == "/api/staff/me" }.getHeader("Authorization"))
    }

    @Test fun autoRefreshOnResumeAndPushAtMostOncePerInterval() {
        compose.waitForTimeline()
        val loads = callLoads()
        // Main-looper time is advanced before the bus request so the gate sees time pass since the
        // startup load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        CallHistoryRefreshBus.requestRefresh()
        // Waiting for Refresh to be enabled again ensures the triggered load has finished, not
        // just started.
        compose.await { callLoads() == loads + 1 && runCatching { compose.onNodeWithText("Refresh").assertIsEnabled() }.isSuccess }
        // A second request straight after must be dropped by the throttle, so the count stays at
        // one more load.
        CallHistoryRefreshBus.requestRefresh()
        compose.waitForIdle()
        assertEquals(loads + 1, callLoads())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Moving to STARTED pauses the activity, and returning to RESUMED must trigger another
        // load after the extra looper time.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.await { callLoads() == loads + 2 }
    }

    @Test fun unauthorizedReturnsToLoginAndClearsToken() {
        compose.waitForTimeline()
        // The route is replaced only after the timeline has loaded, so only the manual refresh
        // below meets the 401.
        backend.on("GET /api/staff/call-events", """{"message":"Unauthenticated."}""", code = 401)
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Sign in")
        assertNull(tokenStore().currentToken())
    }

    /**
     * Both logout routes are added before the screen is shown; the rest come from serveHome.
     */
    @Test fun logoutDeregistersDeviceAndEndsSession() {
        backend.on("DELETE /api/staff/device-tokens", "{}")
        backend.on("POST /api/staff/logout", "{}")
        compose.waitForText("Logout")
        compose.onNodeWithText("Logout").performClick()
        compose.waitForText("Sign in")
        val paths = backend.received.map { "${it.method} ${it.path}" }
        // The DELETE must come immediately before the logout POST, with no request in between.
        assertEquals(paths.indexOf("DELETE /api/staff/device-tokens") + 1, paths.indexOf("POST /api/staff/logout"))
        // The deregistration body carries the cached push token.
        assertEquals(true, backend.received.first { it.method == "DELETE" }.body.readUtf8().contains("\"token\":\"push-1\""))
        assertNull(tokenStore().currentToken())
    }

    @Test fun notificationTapOpensCallHistoryWithItsFilter() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitForTimeline()
        // A callback push for room 205 should post one notification whose tap intent selects
        // callbacks.
        Robolectric.setupService(StaffFirebaseMessagingService::class.java)
            .onMessageReceived(push("type" to "callback_request", "room_number" to "205"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        // As the platform delivers a SINGLE_TOP intent: paused, onNewIntent, resumed.
        val scenario = compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // onNewIntent is protected, so it is called by reflection while the activity is paused.
        scenario.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter(Intent::class.java, intent)) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The answered call for room 204 must vanish from the list, showing that the filter was
        // applied.
        compose.await { compose.onAllNodesWithText("Room 204 · Call").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Room 205 · Callback")
    }
}
