package com.calnelor.staff.ui

/**
 * Rate-limits auto-refresh. A refresh is allowed only when nothing is currently loading and at
 * least [minIntervalMs] has elapsed since the last allowed refresh.
 */
class AutoRefreshGate(
    private val minIntervalMs: Long,
    private val now: () -> Long,
) {
    private var lastRefreshAt: Long? = null

    fun shouldRefresh(isRefreshing: Boolean): Boolean {
        if (isRefreshing) return false
        val current = now()
        val last = lastRefreshAt
        // The first call is always allowed. Refused calls leave lastRefreshAt unchanged; for
        // example, with 30000 ms, a refresh at 0 refuses 20000 and allows 30000.
        return if (last != null && current - last < minIntervalMs) {
            false
        } else {
            lastRefreshAt = current
            true
        }
    }
}
