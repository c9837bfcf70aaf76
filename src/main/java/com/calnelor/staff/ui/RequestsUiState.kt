package com.calnelor.staff.ui

import com.calnelor.staff.data.remote.ServiceRequestDto

/**
 * `hasLoaded` tells "never fetched" apart from a fetch that returned an empty list.
 */
data class RequestsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val items: List<ServiceRequestDto> = emptyList(),
    val hasLoaded: Boolean = false,
)
