/*
 * Login payload carrying the token, its token_type and the StaffUser, all nullable.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    val user: StaffUser? = null,
)
