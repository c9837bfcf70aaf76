package com.calnelor.staff.data.remote

/**
 * Data is the updated call, and may be null even on success.
 */
data class CallEventActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CallEventDto? = null,
)
