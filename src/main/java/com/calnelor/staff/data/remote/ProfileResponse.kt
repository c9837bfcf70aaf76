/*
 * Envelope returned by getMe, holding a success flag, an optional message and the StaffProfile
 * payload.
 */
package com.calnelor.staff.data.remote

data class ProfileResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: StaffProfile? = null,
)
