package com.calnelor.staff

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calnelor.staff.data.TokenStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The app's back end for a test: a MockWebServer on 127.0.0.1, set as staff.api.baseUrl, that
 * answers "METHOD /path" from a table the test fills (404 for the rest) and keeps what it received.
 */
class TestBackend {
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val received = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                return routes["${request.method} ${request.path}"]?.clone() ?: MockResponse().setResponseCode(404)
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("staff.api.baseUrl", url("/").toString())
    }

    init {
        // lifecycle keeps the first Application in a static factory, while each Robolectric test
        // has an Application of its own: view models would read an earlier test's token store.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    fun on(route: String, body: String, code: Int = 200, delayMs: Long = 0) {
        routes[route] = MockResponse().setResponseCode(code).setBody(body).setBodyDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    fun count(route: String) = received.count { "${it.method} ${it.path}" == route }

    /** A signed-in staff member's data: profile, two calls, one callback, one request. */
    fun serveHome() {
        on("GET /api/staff/me", """{"success":true,"data":{"id":2,"name":"Leo Tan","department":"housekeeping","staff_role_label":"Staff"}}""")
        on("GET /api/staff/call-events", """{"success":true,"data":[$PENDING_CALL,$ANSWERED_CALL]}""")
        on("GET /api/staff/callbacks", """{"success":true,"data":[$PENDING_CALLBACK]}""")
        on("GET /api/staff/requests", """{"success":true,"data":[{"id":3,"room_number":"101","request_type":"extra_towels","assigned_department":"housekeeping","status":"in_progress","message":"Two more towels","created_at":"2026-07-14T07:00:00Z"}]}""")
        on("POST /api/staff/device-tokens", """{"success":true}""")
    }

    companion object {
        const val PENDING_CALL = """{"id":1,"room_number":"101","department_label":"Housekeeping","status":"pending","guest_phone_number":"+1 (555) 010-0123","initiated_at":"2026-07-14T10:00:00Z"}"""
        const val ANSWERED_CALL = """{"id":2,"room_number":"204","department":"front_desk","status":"answered","guest_phone_number":"ext. 12","initiated_at":"2026-07-14T08:00:00Z","answered_at":"2026-07-14T08:05:00Z"}"""
        const val PENDING_CALLBACK = """{"id":7,"room_number":"205","department":"housekeeping","status":"pending","mobile_number":"0917 555 0199","created_at":"2026-07-14T09:00:00Z"}"""
    }
}

fun tokenStore() = TokenStore(ApplicationProvider.getApplicationContext())

/** Waits up to 5 s for [condition], letting the main looper run the app's work in between. */
fun ComposeTestRule.await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "still waiting after 5 s" }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until serveHome's three timeline rows are listed, so no load is still running. */
fun ComposeTestRule.waitForTimeline() =
    await { onAllNodesWithText("Room ", substring = true).fetchSemanticsNodes().size == 3 }

fun ComposeTestRule.signIn(email: String, password: String) {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
}
