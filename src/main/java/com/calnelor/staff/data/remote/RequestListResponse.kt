/*
 * Envelope for getRequests: a success flag, a message, ServiceRequestDto items and optional paging
 * metadata.
 */
package com.calnelor.staff.data.remote

data class RequestListResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: List<ServiceRequestDto>? = null,
    val meta: PaginationMeta? = null,
)
