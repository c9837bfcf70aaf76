/*
 * Gson fills these paging fields from snake_case keys; any key missing from the JSON stays null.
 */
package com.calnelor.staff.data.remote

import com.google.gson.annotations.SerializedName

data class PaginationMeta(
    @SerializedName("current_page") val currentPage: Int? = null,
    @SerializedName("last_page") val lastPage: Int? = null,
    @SerializedName("per_page") val perPage: Int? = null,
    val total: Int? = null,
)
