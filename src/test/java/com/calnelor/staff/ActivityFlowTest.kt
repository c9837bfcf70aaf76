/*
 * Robolectric UI tests that drive MainActivity against a TestBackend, with each test starting from
 * a stored token and the home routes served. open waits for the timeline, and each test then
 * re-stubs routes with backend.on and checks the rendered text. titles() gives the room title
 * lines in screen order. Request counts from backend.count confirm how many times a list was
 * fetched.
 */
package com.calnelor.staff

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.calnelor.staff.TestBackend.Companion.ANSWERED_CALL
import com.calnelor.staff.TestBackend.Companion.PENDING_CALL
import com.calnelor.staff.TestBackend.Companion.PENDING_CALLBACK
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityFlowTest {
    /**
     * The initializer runs when the test instance is built, before the rule launches MainActivity,
     * so the app starts signed in with data to load.
     */
    private val backend = TestBackend().apply {
        serveHome()
        tokenStore().saveToken("tok")
    }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun open() = compose.waitForTimeline()

    /**
     * The first text of every node containing "Room " gives the row titles from top to bottom.
     */
    private fun titles() = compose.onAllNodesWithText("Room ", substring = true).fetchSemanticsNodes()
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun timelineMergesNewestFirstWithRowFieldsAndFilters() {
        open()
        assertEquals(listOf("Room 101 · Call", "Room 205 · Callback", "Room 204 · Call"), titles())
        // first() throws when nothing matches, so each entry is an existence check that also
        // tolerates repeated text.
        listOf("Housekeeping", "Front Desk", "Pending", "Answered", "+1 (555) 010-0123", "0917 555 0199").forEach {
            compose.onAllNodesWithText(it).fetchSemanticsNodes().first()
        }
        click("Callbacks")
        assertEquals(listOf("Room 205 · Callback"), titles())
        click("Calls")
        assertEquals(listOf("Room 101 · Call", "Room 204 · Call"), titles())
        click("All")
        assertEquals(3, titles().size)
    }

    @Test fun loadErrorsAreShown() {
        open()
        // The failure is stubbed after the first load, so only the refresh hits the 500.
        backend.on("GET /api/staff/callbacks", "{}", code = 500)
        click("Refresh")
        compose.waitForText("Unable to load callback requests.")
    }

    @Test fun markAnsweredShowsRefusalThenAnsweredRow() {
        open()
        val route = "POST /api/staff/call-events/1/mark-answered"
        // A 422 leaves the call pending and shows the server's per-field message. The retry then
        // returns the call rewritten as answered.
        backend.on(route, """{"message":"Invalid.","errors":{"call":["Only a pending call can be marked answered."]}}""", code = 422)
        click("Mark answered")
        compose.waitForText("Only a pending call can be marked answered.")
        backend.on(route, """{"success":true,"data":${PENDING_CALL.replace("pending", "answered").replace("}", ",\"answered_at\":\"2026-07-14T10:02:00Z\"}")}}""")
        click("Mark answered")
        compose.await { compose.onAllNodesWithText("Mark answered").fetchSemanticsNodes().isEmpty() }
        // After the change, exactly two nodes read "Answered" and no Mark answered button remains.
        assertEquals(2, compose.onAllNodesWithText("Answered").fetchSemanticsNodes().size)
    }

    @Test fun trashedCallLeavesListAndStaysGoneAfterRefresh() {
        open()
        backend.on("POST /api/staff/call-events/2/trash", """{"success":true}""")
        click("Move to Trash")
        compose.await { titles().size == 2 }
        // The refreshed list no longer contains call 2, so the title check shows it stays gone
        // after a reload.
        backend.on("GET /api/staff/call-events", """{"success":true,"data":[$PENDING_CALL]}""")
        click("Refresh")
        // The test waits until Refresh is enabled again, which marks the end of the reload.
        compose.await { runCatching { compose.onNodeWithText("Refresh").assertIsEnabled() }.isSuccess }
        // Two fetches: one from open and one from the refresh.
        assertEquals(2, backend.count("GET /api/staff/call-events"))
        assertEquals(listOf("Room 101 · Call", "Room 205 · Callback"), titles())
    }

    @Test fun callbackIsHandledReopenedAndTrashed() {
        open()
        click("Callbacks")
        val handled = PENDING_CALLBACK.replace("pending", "handled").replace("}", ",\"handled_by_name\":\"Leo Tan\",\"handled_at\":\"2026-07-14T09:30:00Z\"}")
        backend.on("POST /api/staff/callbacks/7/mark-handled", """{"success":true,"data":$handled}""")
        click("Mark handled")
        compose.waitForText("Handled by Leo Tan", substring = true)
        backend.on("POST /api/staff/callbacks/7/mark-pending", """{"success":true,"data":$PENDING_CALLBACK}""")
        click("Reopen")
        compose.waitForText("Mark handled")
        click("Mark handled")
        compose.waitForText("Move to Trash")
        backend.on("POST /api/staff/callbacks/7/trash", """{"success":true}""")
        click("Move to Trash")
        // Under the Callbacks filter, trashing the only callback empties the list.
        compose.waitForText("No call activity.")
    }

    @Test fun callOpensDialerOnlyForCallableNumbers() {
        open()
        // Matching is exact, so titles containing "· Call" are not counted; two Call buttons means
        // one row has no callable number.
        val calls = compose.onAllNodesWithText("Call")
        assertEquals(2, calls.fetchSemanticsNodes().size)
        calls[0].performClick()
        // Robolectric records the started intent instead of launching a dialer.
        val dial = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100123", dial.action to dial.dataString)
    }

    @Test fun refreshReloadsAndIsDisabledWhileLoading() {
        open()
        // The delay keeps the request open long enough to observe the disabled Refresh button.
        backend.on("GET /api/staff/call-events", """{"success":true,"data":[$PENDING_CALL,$ANSWERED_CALL]}""", delayMs = 1_500)
        click("Refresh")
        compose.onNodeWithText("Refresh").assertIsNotEnabled()
        // Refresh reloads callbacks too, so their fetch count reaching 2 shows both lists
        // reloaded.
        compose.await { backend.count("GET /api/staff/callbacks") == 2 }
        compose.await { runCatching { compose.onNodeWithText("Refresh").assertIsEnabled() }.isSuccess }
        assertEquals(2, backend.count("GET /api/staff/call-events"))
    }

    @Test fun requestsTabListsTheServersRequests() {
        open()
        click("Requests")
        compose.waitForText("Room 101 · Extra Towels")
        listOf("Housekeeping", "In Progress", "Two more towels").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
