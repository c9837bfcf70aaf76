/*
 * Holds one staff member as read by Gson; every field is nullable and defaults to null, so a
 * missing JSON key leaves that property null.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class StaffUser(
    val id: Long? = null,
    val name: String? = null,
    val email: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("department_label") val departmentLabel: String? = null,
    @SerializedName("staff_role") val staffRole: String? = null,
    @SerializedName("staff_role_label") val staffRoleLabel: String? = null,
)
