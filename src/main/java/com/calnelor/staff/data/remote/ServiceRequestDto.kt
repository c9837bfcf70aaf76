/*
 * Holds one service request as Gson reads it, with snake_case JSON keys mapped onto camelCase
 * properties. Every field is nullable, so callers must cope with absent values; createdAt stays a
 * raw string.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class ServiceRequestDto(
    val id: Long? = null,
    @SerializedName("room_number") val roomNumber: String? = null,
    @SerializedName("request_type") val requestType: String? = null,
    @SerializedName("assigned_department") val assignedDepartment: String? = null,
    @SerializedName("assigned_department_label") val assignedDepartmentLabel: String? = null,
    val status: String? = null,
    val message: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
