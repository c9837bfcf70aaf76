package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a default so Gson can parse partial payloads; answeredAt stays null
 * until the call is answered.
 */
data class CallEventDto(
    val id: Long? = null,
    @SerializedName("room_number") val roomNumber: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("department_label") val departmentLabel: String? = null,
    val status: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("guest_phone_number") val guestPhoneNumber: String? = null,
    @SerializedName("initiated_at") val initiatedAt: String? = null,
    @SerializedName("answered_at") val answeredAt: String? = null,
)
