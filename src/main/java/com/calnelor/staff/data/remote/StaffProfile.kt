/*
 * Carries the logged-in staff member's profile, pairing raw department and role codes with their
 * display labels.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class StaffProfile(
    val id: Long? = null,
    val name: String? = null,
    val email: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("department_label") val departmentLabel: String? = null,
    @SerializedName("staff_role") val staffRole: String? = null,
    @SerializedName("staff_role_label") val staffRoleLabel: String? = null,
    @SerializedName("can_view_all_departments") val canViewAllDepartments: Boolean = false,
)
