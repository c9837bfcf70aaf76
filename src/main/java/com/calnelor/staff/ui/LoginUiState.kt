/*
 * Login state: a loading flag and optional error; defaults are idle, no error.
 */
package com.calnelor.staff.ui

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
)
