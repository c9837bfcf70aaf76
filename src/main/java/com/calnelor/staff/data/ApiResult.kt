package com.calnelor.staff.data

/** Outcome of a back-end call: a value, an error message to show, or an expired session (401). */
sealed class ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>()
    data class Error(val message: String) : ApiResult<Nothing>()
    data object Unauthorized : ApiResult<Nothing>()
}
