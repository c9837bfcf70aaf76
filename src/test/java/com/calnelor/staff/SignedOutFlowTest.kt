/*
 * Drives MainActivity with no stored token against a TestBackend that serves the home data but has
 * no login route until a test adds one. Tests sign in through the login form, feed pushes and new
 * tokens straight into StaffFirebaseMessagingService, and read the posted notifications through
 * Robolectric's NotificationManager shadow. The file also defines the push helper that
 * SessionFlowTest uses to build RemoteMessages.
 */
package com.calnelor.staff

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.calnelor.staff.messaging.CallHistoryRefreshBus
import com.calnelor.staff.messaging.StaffFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each pair becomes a string extra in the message's Bundle, which is how the data and notification
 * keys reach the service.
 */
fun push(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

/** The app started with no stored session. */
@RunWith(RobolectricTestRunner::class)
class SignedOutFlowTest {
    // No token is saved here, so the app starts signed out.
    private val backend = TestBackend().apply { serveHome() }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun startWithoutTokenShowsLogin() {
        compose.waitForText("Sign in")
        // While signed out, the app must not call the back end at all.
        assertEquals(0, backend.received.size)
    }

    @Test fun loginShowsServerMessageOrOpensHome() {
        val fields = """{"message":"Invalid data.","errors":{"password":["The password field is required."]}}"""
        // A 422 with field errors should show the first field message and keep the login form.
        backend.on("POST /api/staff/login", fields, code = 422)
        compose.signIn("leo@example.test", "")
        compose.waitForText("The password field is required.")
        compose.onNodeWithText("Sign in").assertIsDisplayed()
        backend.on("POST /api/staff/login", """{"success":true,"data":{"token":"tok"}}""")
        // An empty string types nothing into Email, so that field keeps its earlier text while the
        // password is entered.
        compose.signIn("", "secret")
        compose.waitForText("Housekeeping · Staff")
        assertEquals("tok", tokenStore().currentToken())
    }

    @Test fun pushTokenRegisteredOnlyWhileSignedIn() {
        val service = Robolectric.setupService(StaffFirebaseMessagingService::class.java)
        // A token that arrives before sign-in must not be sent yet.
        service.onNewToken("push-early")
        assertEquals(0, backend.count("POST /api/staff/device-tokens"))
        backend.on("POST /api/staff/login", """{"success":true,"data":{"token":"tok"}}""")
        compose.signIn("leo@example.test", "secret")
        // After sign-in the early token is registered exactly once.
        compose.await { backend.count("POST /api/staff/device-tokens") == 1 }
        // A token that arrives while signed in is sent straight away, giving the second POST
        // checked below.
        service.onNewToken("push-late")
        val sent = backend.received.filter { it.path == "/api/staff/device-tokens" }.map { it.body.readUtf8() }
        assertEquals(listOf(true, true), listOf(sent[0].contains("push-early"), sent[1].contains("push-late")))
    }

    @Test fun pushesPostNotificationsAndRequestRefresh() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The collector starts on Unconfined before any push, so it is already subscribed when the
        // refresh pings are emitted, and it waits for the first two.
        val pings = CoroutineScope(Dispatchers.Unconfined).async { CallHistoryRefreshBus.events.take(2).toList() }
        val service = Robolectric.setupService(StaffFirebaseMessagingService::class.java)
        service.onMessageReceived(push("type" to "room_call", "room_number" to "101"))
        service.onMessageReceived(push("type" to "callback_request", "room_number" to "205"))
        // The announcement carries notification title and body keys, which should become the
        // notification's title and text as given.
        service.onMessageReceived(push("type" to "announcement", "gcm.n.e" to "1", "gcm.n.title" to "Drill", "gcm.n.body" to "At 3 PM"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.extras.getString(NotificationCompat.EXTRA_TITLE) to it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()
        }
        // The notifications are compared as a set, so the order in which they were posted does not
        // matter.
        assertEquals(
            setOf(
                "Room 101 is requesting" to app.getString(R.string.fcm_room_call_body),
                "Room 205 requested a callback" to app.getString(R.string.fcm_callback_body),
                "Drill" to "At 3 PM",
            ),
            posted.toSet(),
        )
        // The two room-related pushes must have requested refreshes within one second.
        assertEquals(2, runBlocking { withTimeout(1_000) { pings.await() } }.size)
    }

    // The version label is shown on the login screen without any sign-in.
    @Test fun loginScreenShowsAppVersion() {
        compose.waitForText("v1.0.0 (1)")
    }
}
