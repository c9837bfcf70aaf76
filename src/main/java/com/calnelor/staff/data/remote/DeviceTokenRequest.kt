/*
 * Request body for registering a device token; platform and device_name default to "android" and
 * "staff-apk".
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class DeviceTokenRequest(
    val token: String,
    val platform: String = "android",
    @SerializedName("device_name") val deviceName: String = "staff-apk",
)
