package com.calnelor.staff.data.remote

/**
 * Data is the updated callback, and may be null even on success.
 */
data class CallbackActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CallbackDto? = null,
)
