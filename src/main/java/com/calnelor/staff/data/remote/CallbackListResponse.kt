/*
 * Response envelope holding a list of CallbackDto items plus pagination meta.
 */
package com.calnelor.staff.data.remote

data class CallbackListResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: List<CallbackDto>? = null,
    val meta: PaginationMeta? = null,
)
