package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto
import com.calnelor.staff.data.remote.ServiceRequestDto
import com.calnelor.staff.data.remote.StaffProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Displays an ISO-8601 timestamp like "2026-07-14T16:05:03+08:00" (or "...Z") as
 * "Jul 14, 2026 • 4:05 PM" in the device's local time zone. Returns the raw
 * string if it can't be parsed, and "—" for a missing/blank value.
 */
private val displayFormat = SimpleDateFormat("MMM d, yyyy • h:mm a", Locale.getDefault())

// Parsers for the accepted ISO-8601 forms, tried in order.
private val iso8601Parsers: List<SimpleDateFormat> =
    listOf(
        "yyyy-MM-dd'T'HH:mm:ssXXX", // offset like +08:00 or Z
        "yyyy-MM-dd'T'HH:mm:ss'Z'", // literal Z, no offset symbol needed
    ).map { pattern ->
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

/**
 * Null or blank input shows "—", but text that fails to parse is shown raw, so a malformed server
 * value stays visible instead of vanishing.
 */
fun formatIso8601(value: String?): String {
    if (value.isNullOrBlank()) return "—"
    val date = parseIso8601Date(value) ?: return value
    return displayFormat.format(date)
}

/**
 * The first parser that returns a date wins. A parse failure is swallowed and the next pattern is
 * tried, so this never throws.
 */
private fun parseIso8601Date(value: String?): Date? {
    if (value.isNullOrBlank()) return null
    for (parser in iso8601Parsers) {
        // SimpleDateFormat.parse may stop before the end of the text, so trailing characters after
        // the seconds/offset do not cause a rejection.
        val parsed = runCatching { parser.parse(value) }.getOrNull()
        if (parsed != null) return parsed
    }
    return null
}

/**
 * Raw epoch millis for an ISO-8601 timestamp ("2026-07-14T16:05:03+08:00", "...Z"),
 * or null when missing/unparseable.
 */
fun parseIso8601Millis(value: String?): Long? {
    // Epoch millis are zone-independent, so values from different offsets compare directly, e.g.
    // "...16:05:03+08:00" equals "...08:05:03Z".
    return parseIso8601Date(value)?.time
}

/**
 * A null or blank type shows "—".
 */
fun requestTypeDisplay(request: ServiceRequestDto): String = humanize(request.requestType)

/** The assigned department's display label, falling back to a humanized name. */
fun departmentDisplay(request: ServiceRequestDto): String =
    request.assignedDepartmentLabel?.takeIf { it.isNotBlank() } ?: humanize(request.assignedDepartment)

fun statusDisplay(request: ServiceRequestDto): String = humanize(request.status)

fun createdAtDisplay(request: ServiceRequestDto): String = formatIso8601(request.createdAt)

fun departmentDisplay(call: CallEventDto): String =
    call.departmentLabel?.takeIf { it.isNotBlank() } ?: humanize(call.department)

/** A call whose status is "pending". */
fun isPendingCall(call: CallEventDto): Boolean = call.status == "pending"

/** A call whose status is "answered". */
fun isAnswered(call: CallEventDto): Boolean = call.status == "answered"

/** A call that is neither pending nor answered. */
fun isLegacyCall(call: CallEventDto): Boolean = !isPendingCall(call) && !isAnswered(call)

/**
 * Status column: "Pending"/"Answered" per the row's state (preferring a non-blank
 * server label); legacy rows get a "Logged (legacy)" label.
 */
fun statusDisplay(call: CallEventDto): String = when {
    // A blank server label falls back to the fixed text just like a null one.
    isPendingCall(call) -> call.statusLabel?.takeIf { it.isNotBlank() } ?: "Pending"
    isAnswered(call) -> call.statusLabel?.takeIf { it.isNotBlank() } ?: "Answered"
    else -> "Logged (legacy)"
}

/** "Mark answered" is offered only for pending rows. */
fun canMarkAnswered(call: CallEventDto): Boolean = isPendingCall(call)

/** "Move to Trash" is offered only for answered rows. */
fun canBeTrashed(call: CallEventDto): Boolean = isAnswered(call)

/** Completion timestamp for an answered row ("—" when absent). */
fun answeredAtDisplay(call: CallEventDto): String = formatIso8601(call.answeredAt)

/** Separators allowed in a dialable number besides digits. */
private val ALLOWED_PHONE_SEPARATORS = charArrayOf(' ', '-', '(', ')', '.')

/** Placeholder the display path shows when the guest phone is null/blank. */
const val GUEST_PHONE_MISSING = "Not provided"

/**
 * A guest phone is callable only when its trimmed value is 7–15 digits
 * after stripping an optional leading + and the allowed separators, containing
 * nothing else.
 */
fun canCallGuest(call: CallEventDto): Boolean = telUriFor(call.guestPhoneNumber) != null

/** Guest phone for display. */
fun guestPhoneDisplay(call: CallEventDto): String =
    call.guestPhoneNumber?.takeIf { it.isNotBlank() } ?: GUEST_PHONE_MISSING

/** The dial URI for the system dialer, or null when the number isn't callable. */
fun telUriFor(rawNumber: String?): String? {
    // Example: " +1 (555) 123-4567 " trims, keeps the leading +, and yields 11 digits, giving
    // "tel:+15551234567".
    val number = rawNumber?.trim().orEmpty()
    if (number.isEmpty()) return null
    // Only a single leading + is allowed. A + anywhere else fails the character check below.
    val hasPlus = number.startsWith("+")
    val body = if (hasPlus) number.substring(1) else number
    // Everything that remains after the optional leading + must be a digit or an
    // allowed separator — this rejects '?', ';', '#', '@', '&', '=', letters, etc.
    if (body.any { !it.isDigit() && it !in ALLOWED_PHONE_SEPARATORS }) return null
    val digits = body.filter { it.isDigit() }
    // The range counts digits only, separators excluded, so "12-34-56" (6 digits) is rejected and
    // "555-1234" (7) passes.
    if (digits.length !in 7..15) return null
    // Separators are dropped, so the URI holds only an optional + and digits.
    return "tel:" + (if (hasPlus) "+" else "") + digits
}

/** The requesting department's display label, falling back to a humanized name. */
fun departmentDisplay(callback: CallbackDto): String =
    callback.departmentLabel?.takeIf { it.isNotBlank() } ?: humanize(callback.department)

/** Only a callable number can be called back. */
fun canCallGuest(callback: CallbackDto): Boolean = telUriFor(callback.mobileNumber) != null

/** Guest mobile number for display. */
fun guestPhoneDisplay(callback: CallbackDto): String =
    callback.mobileNumber?.takeIf { it.isNotBlank() } ?: GUEST_PHONE_MISSING

/**
 * A missing status shows "—" via humanize, not an empty cell.
 */
fun statusDisplay(callback: CallbackDto): String = humanize(callback.status)

/** A callback whose status is "pending". */
fun isPending(callback: CallbackDto): Boolean = callback.status == "pending"

/** A callback whose status is "handled". */
fun isHandled(callback: CallbackDto): Boolean = callback.status == "handled"

/** Move-to-trash affordance is offered only for handled callbacks. */
fun canBeTrashed(callback: CallbackDto): Boolean = isHandled(callback)

/** When the guest asked to be called back (display "—" if absent). */
fun createdAtDisplay(callback: CallbackDto): String = formatIso8601(callback.createdAt)

/** When it was marked handled ("—" when absent). */
fun handledAtDisplay(callback: CallbackDto): String = formatIso8601(callback.handledAt)

/**
 * The top-bar subtitle identifying who's signed in:
 *  - "Front Desk · All Departments" (the cross-department case)
 *  - "Housekeeping · Staff" (a department-scoped staff member)
 * Returns "" while the profile is unresolved.
 */
fun staffHeaderText(profile: StaffProfile?): String {
    if (profile == null) return ""
    // A blank role label falls back to "Staff", so a resolved profile never yields an empty
    // header.
    val role = profile.staffRoleLabel?.takeIf { it.isNotBlank() } ?: "Staff"
    val dept = profile.departmentLabel?.takeIf { it.isNotBlank() }
        ?: profile.department?.takeIf { it.isNotBlank() }?.let { humanize(it) }
    // Branch order matters: the all-departments check runs before the department check. With no
    // department it falls back to the role, e.g. "Staff · All Departments".
    return when {
        // Cross-department: no department prefix before the role.
        profile.canViewAllDepartments -> "${dept ?: role} · All Departments"
        dept != null -> "$dept · $role"
        else -> role
    }
}

/**
 * The on-screen app-version label, e.g. "v1.0.0 (1)".
 * Null when the version name is missing or blank.
 */
fun formatAppVersion(versionName: String?, versionCode: Long): String? {
    // The name is trimmed first, so " 1.0.0 " with code 1 gives "v1.0.0 (1)", and all-whitespace
    // gives null.
    val name = versionName?.trim()?.takeIf { it.isNotBlank() } ?: return null
    return "v$name ($versionCode)"
}

/** Humanizes "front_desk" / "foh_manager" → "Front Desk" / "Foh Manager". */
fun humanize(raw: String?): String {
    // Empty pieces from repeated or mixed separators are filtered out, so "front__desk " becomes
    // "Front Desk" rather than gaining extra spaces.
    if (raw.isNullOrBlank()) return "—"
    return raw.split('_', ' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { word ->
            // Capitalize the first letter only; the rest of the word is kept as is.
            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        }
}
