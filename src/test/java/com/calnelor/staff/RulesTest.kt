/*
 * Runs the app's UI rules as plain functions and reducers on the JVM, with no runner and no
 * activity. The rules cover turning phone numbers into tel: URIs, parsing times and ordering the
 * activity timeline, status labels and permitted actions for calls and callbacks, header text, the
 * auto-refresh throttle and the CallHistoryUiState reducers. Each test builds DTOs with only the
 * fields the rule reads and compares the outputs as lists or pairs.
 */
package com.calnelor.staff

import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto
import com.calnelor.staff.data.remote.StaffProfile
import com.calnelor.staff.ui.ActivityFilter
import com.calnelor.staff.ui.AutoRefreshGate
import com.calnelor.staff.ui.CallHistoryUiState
import com.calnelor.staff.ui.buildActivityTimeline
import com.calnelor.staff.ui.callActionCleared
import com.calnelor.staff.ui.callActionFailed
import com.calnelor.staff.ui.canBeTrashed
import com.calnelor.staff.ui.canMarkAnswered
import com.calnelor.staff.ui.isHandled
import com.calnelor.staff.ui.isPending
import com.calnelor.staff.ui.markingCall
import com.calnelor.staff.ui.parseIso8601Millis
import com.calnelor.staff.ui.replacingCall
import com.calnelor.staff.ui.staffHeaderText
import com.calnelor.staff.ui.statusDisplay
import com.calnelor.staff.ui.telUriFor
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test fun telUriAcceptsDialableNumbersOnly() {
        // Spaces, parentheses and dashes are stripped, and a leading plus is kept.
        assertEquals("tel:+15551234567", telUriFor(" +1 (555) 123-4567 "))
        // Dots also count as separators.
        assertEquals("tel:5551234", telUriFor("555.1234"))
        // Rejected inputs include null, blank, a six-digit number (seven digits pass above),
        // sixteen digits, trailing text, a plus that is not leading, and a doubled plus.
        listOf(null, " ", "12-34-56", "1234567890123456", "555-1234;ext", "1+5551234", "++5551234").forEach {
            // The input is passed as the assertion message, so a failure names the number that
            // slipped through.
            assertEquals(it, null, telUriFor(it))
        }
    }

    @Test fun timesCompareAcrossOffsetsAndMissingOnesSortLast() {
        // The same instant written in UTC and at +08:00 must parse to equal millis.
        assertEquals(parseIso8601Millis("2026-07-14T08:05:03Z"), parseIso8601Millis("2026-07-14T16:05:03+08:00"))
        assertEquals(null, parseIso8601Millis("yesterday"))
        // Call 2 at 09:00+02:00 is 07:00Z, which is older than the callback at 08:00Z, and call 1
        // has no time. So the order is newest first, callback-3 then call-2, with call-1 last.
        val calls = listOf(CallEventDto(id = 1), CallEventDto(id = 2, initiatedAt = "2026-07-14T09:00:00+02:00"))
        val callbacks = listOf(CallbackDto(id = 3, createdAt = "2026-07-14T08:00:00Z"))
        val keys = buildActivityTimeline(calls, callbacks, ActivityFilter.ALL).map { it.key }
        assertEquals(listOf("callback-3", "call-2", "call-1"), keys)
    }

    @Test fun callAndCallbackStatusRules() {
        // A blank label falls back to the capitalised status, a set label is used as given, and
        // the unknown status "logged" gets " (legacy)" appended to its label.
        val pending = CallEventDto(status = "pending", statusLabel = " ")
        val answered = CallEventDto(status = "answered", statusLabel = "Picked up")
        val legacy = CallEventDto(status = "logged", statusLabel = "Logged")
        assertEquals(listOf("Pending", "Picked up", "Logged (legacy)"), listOf(pending, answered, legacy).map(::statusDisplay))
        // Only a pending call can be marked answered, and only an answered call can be trashed;
        // the legacy call can do neither.
        assertEquals(listOf(true, false, false), listOf(pending, answered, legacy).map(::canMarkAnswered))
        assertEquals(listOf(false, true, false), listOf(pending, answered, legacy).map(::canBeTrashed))
        val callbacks = listOf(CallbackDto(status = "pending"), CallbackDto(status = "handled"), CallbackDto())
        // A callback with no status shows an em dash and is neither pending nor handled; only a
        // handled callback can be trashed.
        assertEquals(listOf("Pending", "Handled", "—"), callbacks.map(::statusDisplay))
        assertEquals(listOf(true, false, false), callbacks.map(::isPending))
        assertEquals(listOf(false, true, false), callbacks.map(::isHandled))
        assertEquals(listOf(false, true, false), callbacks.map(::canBeTrashed))
    }

    @Test fun headerTextBranches() {
        assertEquals("", staffHeaderText(null))
        // With no department label, the code "front_desk" is title-cased, and all-department
        // access replaces the role in the second part.
        assertEquals("Front Desk · All Departments", staffHeaderText(StaffProfile(department = "front_desk", canViewAllDepartments = true)))
        assertEquals("Manager · All Departments", staffHeaderText(StaffProfile(staffRoleLabel = "Manager", canViewAllDepartments = true)))
        // The department label wins over the code, and a blank role label falls back to "Staff".
        assertEquals("Laundry · Staff", staffHeaderText(StaffProfile(departmentLabel = "Laundry", department = "x", staffRoleLabel = "")))
        // A blank department is dropped entirely, leaving only the role part.
        assertEquals("Staff", staffHeaderText(StaffProfile(department = " ")))
    }

    /**
     * The clock is injected as a lambda, so time is moved by assigning now.
     */
    @Test fun autoRefreshGateWaitsTheIntervalAndSkipsWhileLoading() {
        var now = 0L
        val gate = AutoRefreshGate(30_000) { now }
        // A refused call while refreshing does not start the interval, which is why the next call
        // at time 0 is allowed.
        assertEquals(false, gate.shouldRefresh(isRefreshing = true))
        assertEquals(true, gate.shouldRefresh(false))
        now = 20_000
        assertEquals(false, gate.shouldRefresh(false))
        now = 30_000
        // At exactly 30,000 ms after the last refresh the gate opens, so the bound is inclusive.
        assertEquals(true, gate.shouldRefresh(false))
    }

    /**
     * markingCall adds the id and clears actionError. callActionFailed removes the id and sets the
     * error. callActionCleared removes the id but keeps any earlier error. replacingCall swaps in
     * the event with the same id and also drops that id.
     */
    @Test fun reducersTrackActioningIdsAndActionError() {
        val state = CallHistoryUiState(events = listOf(CallEventDto(id = 1, status = "pending")), actionError = "old")
        val marking = state.markingCall(1)
        assertEquals(setOf(1L) to null, marking.actioningIds to marking.actionError)
        val failed = marking.callActionFailed(1, "refused")
        assertEquals(emptySet<Long>() to "refused", failed.actioningIds to failed.actionError)
        val cleared = state.copy(actioningIds = setOf(1L)).callActionCleared(1)
        assertEquals(emptySet<Long>() to "old", cleared.actioningIds to cleared.actionError)
        val replaced = failed.markingCall(1).replacingCall(1, CallEventDto(id = 1, status = "answered"))
        assertEquals(listOf("answered") to emptySet<Long>(), replaced.events.map { it.status } to replaced.actioningIds)
    }
}
