/*
 * Holds the Compose-observable state for a staff app: session status, login form, requests, call
 * history, callbacks, profile, selected tab and activity filter. Most public methods first update
 * state synchronously (usually a loading flag or an in-flight id) and then launch a coroutine on
 * viewModelScope. That coroutine calls StaffRepository and maps the ApiResult into new state. An
 * Unauthorized result from a load or item action clears the session and resets every state field
 * to its logged-out defaults. Startup and a successful login both start push registration sync and
 * a profile load, while signal-driven refreshes are throttled through AutoRefreshGate.
 */
package com.calnelor.staff.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnelor.staff.data.ApiResult
import com.calnelor.staff.data.StaffRepository
import com.calnelor.staff.data.TokenStore
import com.calnelor.staff.data.remote.StaffProfile
import kotlinx.coroutines.launch

class StaffViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository gets its own TokenStore, and init builds a second TokenStore on the same
     * application only to read the current token.
     */
    private val repository = StaffRepository(TokenStore(application))
    /**
     * The clock lambda supplies SystemClock.elapsedRealtime, which counts from boot and does not
     * jump when the user changes the wall clock.
     */
    private val autoRefreshGate = AutoRefreshGate(AUTO_REFRESH_MIN_INTERVAL_MS) { SystemClock.elapsedRealtime() }

    /**
     * Stays CHECKING until the init coroutine has read the stored token.
     */
    var session by mutableStateOf(Session.CHECKING)
        private set

    var loginState by mutableStateOf(LoginUiState())
        private set

    var requestsState by mutableStateOf(RequestsUiState())
        private set

    var callHistoryState by mutableStateOf(CallHistoryUiState())
        private set

    var callbacksState by mutableStateOf(CallbacksUiState())
        private set

    /**
     * Null until loadProfile succeeds; a failed load keeps whatever value was there, and
     * resetToLogin sets it back to null.
     */
    var profile by mutableStateOf<StaffProfile?>(null)
        private set

    var homeTab by mutableStateOf(HomeTab.CALL_HISTORY)
        private set

    var activityFilter by mutableStateOf(ActivityFilter.ALL)
        private set

    init {
        viewModelScope.launch {
            // A null token and a blank token both count as missing, so either gives LOGGED_OUT.
            val hasToken = TokenStore(application).currentToken()?.isNotBlank() == true
            session = if (hasToken) Session.LOGGED_IN else Session.LOGGED_OUT
            // Both calls below launch their own coroutines, so they run concurrently and neither
            // waits for the other.
            if (session == Session.LOGGED_IN) {
                syncPushRegistration()
                loadProfile()
            }
        }
    }

    fun selectTab(tab: HomeTab) {
        homeTab = tab
    }

    fun selectActivityFilter(filter: ActivityFilter) {
        activityFilter = filter
    }

    /** Switches to the call history tab with the given filter and reloads activity. */
    fun openCallHistory(filter: ActivityFilter) {
        homeTab = HomeTab.CALL_HISTORY
        activityFilter = filter
        loadActivity()
    }

    fun login(email: String, password: String) {
        // Ignores repeat submissions while a login is already in flight.
        if (loginState.isLoading) return
        // Replaces the whole state, which also clears any earlier error message.
        loginState = LoginUiState(isLoading = true)
        viewModelScope.launch {
            when (val result = repository.login(email.trim(), password)) {
                is ApiResult.Success -> {
                    // Every per-user state is reset before the session becomes LOGGED_IN, so
                    // nothing from an earlier session stays visible.
                    loginState = LoginUiState()
                    requestsState = RequestsUiState()
                    callHistoryState = CallHistoryUiState()
                    callbacksState = CallbacksUiState()
                    activityFilter = ActivityFilter.ALL
                    homeTab = HomeTab.CALL_HISTORY
                    session = Session.LOGGED_IN
                    syncPushRegistration()
                    loadProfile()
                }
                is ApiResult.Error -> loginState = LoginUiState(error = result.message)
                // Here Unauthorized means the credentials were rejected, so it sets a form error
                // instead of calling handleSessionExpired.
                ApiResult.Unauthorized -> loginState = LoginUiState(error = "Login failed. Please check your credentials.")
            }
        }
    }

    fun loadRequests() {
        if (requestsState.isLoading) return
        // Using copy keeps the current items on screen while the reload runs.
        requestsState = requestsState.copy(isLoading = true, error = null)
        viewModelScope.launch {
            when (val result = repository.getRequests()) {
                is ApiResult.Success -> {
                    // A new state is built, so every field except items and hasLoaded goes back to
                    // its default.
                    requestsState = RequestsUiState(
                        items = result.value,
                        hasLoaded = true,
                    )
                }
                is ApiResult.Error -> {
                    // On failure the old items are kept and hasLoaded is still set, so the UI can
                    // tell a failed load apart from one that never ran.
                    requestsState = requestsState.copy(
                        isLoading = false,
                        error = result.message,
                        hasLoaded = true,
                    )
                }
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun loadCallHistory() {
        if (callHistoryState.isLoading) return
        // Each loader guards on its own isLoading flag, so call history and callbacks can load at
        // the same time.
        callHistoryState = callHistoryState.copy(isLoading = true, error = null)
        viewModelScope.launch {
            when (val result = repository.getCallEvents()) {
                is ApiResult.Success -> {
                    // A new state is built, so other fields, including actioningIds, go back to
                    // their defaults even if item actions are still in flight.
                    callHistoryState = CallHistoryUiState(
                        events = result.value,
                        loaded = true,
                    )
                }
                is ApiResult.Error -> callHistoryState = callHistoryState.copy(
                    isLoading = false,
                    error = result.message,
                    loaded = true,
                )
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun loadActivity() {
        // Each loader returns at once if it is already loading, so calling this during a load only
        // starts the part that is idle.
        loadCallHistory()
        loadCallbacks()
    }

    fun refreshCallHistoryFromSignal() {
        // Signal-driven refreshes go through the gate, which also knows whether a load is in flight.
        if (!autoRefreshGate.shouldRefresh(callHistoryState.isLoading || callbacksState.isLoading)) return
        loadActivity()
    }

    fun loadCallbacks() {
        if (callbacksState.isLoading) return
        callbacksState = callbacksState.copy(isLoading = true, error = null)
        viewModelScope.launch {
            when (val result = repository.getCallbacks()) {
                is ApiResult.Success -> {
                    // Unlike the other loaders, success uses copy, so callback actioningIds that
                    // are in flight survive a reload.
                    callbacksState = callbacksState.copy(
                        isLoading = false,
                        error = null,
                        items = result.value,
                        loaded = true,
                    )
                }
                is ApiResult.Error -> callbacksState = callbacksState.copy(
                    isLoading = false,
                    error = result.message,
                    loaded = true,
                )
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun markCallAnswered(id: Long) {
        // A per-id guard: repeated taps on the same call are ignored until its action ends, while
        // different ids can run concurrently.
        if (id in callHistoryState.actioningIds) return
        callHistoryState = callHistoryState.markingCall(id)
        viewModelScope.launch {
            when (val result = repository.markCallAnswered(id)) {
                is ApiResult.Success -> callHistoryState = callHistoryState.replacingCall(id, result.value)
                is ApiResult.Error -> callHistoryState = callHistoryState.callActionFailed(id, result.message)
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun trashCallEvent(id: Long) {
        if (id in callHistoryState.actioningIds) return
        callHistoryState = callHistoryState.markingCall(id)
        viewModelScope.launch {
            when (val result = repository.trashCallEvent(id)) {
                is ApiResult.Success -> callHistoryState = callHistoryState.removingCall(id)
                is ApiResult.Error -> callHistoryState = callHistoryState.callActionFailed(id, result.message)
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun markCallbackHandled(id: Long) {
        if (id in callbacksState.actioningIds) return
        callbacksState = callbacksState.markingCallback(id)
        viewModelScope.launch {
            when (val result = repository.markCallbackHandled(id)) {
                is ApiResult.Success -> callbacksState = callbacksState.replacingCallback(id, result.value)
                is ApiResult.Error -> callbacksState = callbacksState.callbackActionCleared(id)
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun reopenCallback(id: Long) {
        if (id in callbacksState.actioningIds) return
        callbacksState = callbacksState.markingCallback(id)
        viewModelScope.launch {
            when (val result = repository.reopenCallback(id)) {
                is ApiResult.Success -> callbacksState = callbacksState.replacingCallback(id, result.value)
                is ApiResult.Error -> callbacksState = callbacksState.callbackActionCleared(id)
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun trashCallback(id: Long) {
        if (id in callbacksState.actioningIds) return
        callbacksState = callbacksState.markingCallback(id)
        viewModelScope.launch {
            // The result is not bound because only its type matters here.
            when (repository.trashCallback(id)) {
                is ApiResult.Success -> callbacksState = callbacksState.removingCallback(id)
                is ApiResult.Error -> callbacksState = callbacksState.callbackActionCleared(id)
                ApiResult.Unauthorized -> handleSessionExpired()
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Deregistration runs before repository.logout, and neither result is checked, so
            // resetToLogin runs whatever they return.
            repository.deregisterCurrentDevice()
            repository.logout()
            resetToLogin()
        }
    }

    /**
     * A fire-and-forget call whose result is ignored, so a failed sync does not affect the UI
     * state.
     */
    private fun syncPushRegistration() {
        viewModelScope.launch {
            repository.syncDeviceTokenRegistration()
        }
    }

    private fun loadProfile() {
        viewModelScope.launch {
            when (val result = repository.getProfile()) {
                is ApiResult.Success -> profile = result.value
                ApiResult.Unauthorized -> handleSessionExpired()
                is ApiResult.Error -> Unit
            }
        }
    }

    /**
     * This is suspend and is only called from inside already-launched coroutines, so the session
     * is cleared before the UI state resets.
     */
    private suspend fun handleSessionExpired() {
        repository.clearSession()
        resetToLogin()
    }

    /**
     * Restores the same defaults as a new view model, except that session becomes LOGGED_OUT
     * instead of CHECKING.
     */
    private fun resetToLogin() {
        requestsState = RequestsUiState()
        callHistoryState = CallHistoryUiState()
        callbacksState = CallbacksUiState()
        activityFilter = ActivityFilter.ALL
        profile = null
        homeTab = HomeTab.CALL_HISTORY
        loginState = LoginUiState()
        session = Session.LOGGED_OUT
    }

    private companion object {
        /**
         * Minimum gap between signal-driven refreshes: 1,500 ms of elapsed realtime.
         */
        const val AUTO_REFRESH_MIN_INTERVAL_MS = 1_500L
    }
}
