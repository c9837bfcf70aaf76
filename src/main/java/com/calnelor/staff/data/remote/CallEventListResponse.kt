/*
 * Wraps a listed page of call events with its success flag, message and pagination meta.
 */
package com.calnelor.staff.data.remote

data class CallEventListResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: List<CallEventDto>? = null,
    val meta: PaginationMeta? = null,
)
