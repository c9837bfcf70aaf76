/*
 * Login envelope wrapping LoginData; success defaults to false when absent.
 */
package com.calnelor.staff.data.remote

data class LoginResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: LoginData? = null,
)
