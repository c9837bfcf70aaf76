/*
 * Login credentials body; device_name is sent as "staff-apk" unless a caller passes another value.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String = "staff-apk",
)
