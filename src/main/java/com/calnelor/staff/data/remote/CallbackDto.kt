/*
 * Gson-mapped record for one callback request, binding snake_case JSON keys to camelCase
 * properties through SerializedName.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so absent JSON keys leave them null; timestamps and status stay raw
 * strings.
 */
data class CallbackDto(
    val id: Long? = null,
    @SerializedName("room_number") val roomNumber: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("department_label") val departmentLabel: String? = null,
    @SerializedName("mobile_number") val mobileNumber: String? = null,
    val status: String? = null,
    @SerializedName("handled_by_name") val handledByName: String? = null,
    @SerializedName("handled_at") val handledAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
