/*
 * Generic reply with a success flag, a message, and errors mapping each key to a list of strings.
 */
package com.calnelor.staff.data.remote

data class MessageResponse(
    val success: Boolean = false,
    val message: String? = null,
    val errors: Map<String, List<String>>? = null,
)
