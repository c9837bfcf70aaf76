/*
 * Turns each staff API call into an ApiResult. A 401 becomes Unauthorized, any other HTTP failure
 * becomes an Error with a fixed or server-derived message, and a usable body becomes Success,
 * while safeCall turns thrown exceptions into Error values. Login writes the token into the same
 * TokenStore the Retrofit service is created with, and logout and clearSession empty it. Device
 * push registration reads the current token from PushTokens and reduces the outcome to a Boolean,
 * while deregistration and logout ignore any failure.
 */
package com.calnelor.staff.data

import com.calnelor.staff.data.remote.ApiClient
import com.calnelor.staff.data.remote.CallEventDto
import com.calnelor.staff.data.remote.CallbackDto
import com.calnelor.staff.data.remote.DeviceTokenRequest
import com.calnelor.staff.data.remote.LoginRequest
import com.calnelor.staff.data.remote.MessageResponse
import com.calnelor.staff.data.remote.ServiceRequestDto
import com.calnelor.staff.data.remote.StaffApiService
import com.calnelor.staff.data.remote.StaffProfile
import com.google.gson.Gson
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

/**
 * Thin repository over [StaffApiService]. Returns explicit [ApiResult] values
 * for success / 401 / generic failure instead of throwing.
 */
class StaffRepository(private val tokenStore: TokenStore) {

    /**
     * Created once per repository, so every method here shares this one service instance.
     */
    private val api: StaffApiService = ApiClient.create(tokenStore)
    /**
     * Used only to parse error bodies into MessageResponse.
     */
    private val gson = Gson()

    suspend fun login(email: String, password: String): ApiResult<Unit> = safeCall {
        val response = api.login(LoginRequest(email = email, password = password))
        if (!response.isSuccessful) {
            // A login response carries no Unauthorized result. A 401 here means the credentials
            // were rejected and becomes an Error saying so.
            return@safeCall ApiResult.Error(loginErrorMessage(response))
        }
        // A 2xx with no body, null data, or an empty or whitespace token is treated as a failure,
        // and nothing is saved.
        val token = response.body()?.data?.token
        if (token.isNullOrBlank()) {
            return@safeCall ApiResult.Error("Login succeeded but no token was returned.")
        }
        // The token is saved only after the blank check, so a blank value never reaches the store.
        tokenStore.saveToken(token)
        ApiResult.Success(Unit)
    }

    suspend fun getRequests(): ApiResult<List<ServiceRequestDto>> = safeCall {
        val response = api.getRequests()
        // The 401 check must come before isSuccessful, because a 401 is also unsuccessful and
        // would otherwise become a generic Error.
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) return@safeCall ApiResult.Error("Unable to load requests.")
        // A 2xx with no body or null data yields an empty list, so an empty server reply looks the
        // same as having no requests.
        ApiResult.Success(response.body()?.data ?: emptyList())
    }

    suspend fun getProfile(): ApiResult<StaffProfile> = safeCall {
        val response = api.getMe()
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) return@safeCall ApiResult.Error("Unable to load profile.")
        // Unlike the list loaders, a 2xx without a profile is an Error, since a single object has
        // no empty default to fall back on.
        response.body()?.data?.let { ApiResult.Success(it) }
            ?: ApiResult.Error("Profile unavailable.")
    }

    suspend fun getCallEvents(): ApiResult<List<CallEventDto>> = safeCall {
        val response = api.getCallEvents()
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) return@safeCall ApiResult.Error("Unable to load call history.")
        ApiResult.Success(response.body()?.data ?: emptyList())
    }

    /**
     * Mark a call as answered. On success, returns the updated call. If the
     * call was updated but no details came back, returns an Error with the
     * server's message or a fallback explanation rather than Unauthorized.
     */
    suspend fun markCallAnswered(id: Long): ApiResult<CallEventDto> = safeCall {
        val response = api.markCallEventAnswered(id)
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) {
            return@safeCall ApiResult.Error(
                apiErrorMessage(response, "Unable to mark the call as answered."),
            )
        }
        val updated = response.body()?.data
        if (updated != null) {
            ApiResult.Success(updated)
        } else {
            // For example, a 200 body with null data and message "Updated" returns
            // Error("Updated"); a missing or blank message gives the fallback text.
            val message = response.body()?.message
                ?.takeIf { it.isNotBlank() }
                ?: "Call updated, but the new details could not be loaded. Refresh to see it."
            ApiResult.Error(message)
        }
    }

    suspend fun trashCallEvent(id: Long): ApiResult<Unit> = safeCall {
        val response = api.trashCallEvent(id)
        // Only the status code decides the result here; any body is ignored.
        when {
            response.code() == 401 -> ApiResult.Unauthorized
            !response.isSuccessful -> ApiResult.Error("Unable to move call to Trash.")
            else -> ApiResult.Success(Unit)
        }
    }

    suspend fun getCallbacks(): ApiResult<List<CallbackDto>> = safeCall {
        val response = api.getCallbacks()
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) return@safeCall ApiResult.Error("Unable to load callback requests.")
        ApiResult.Success(response.body()?.data ?: emptyList())
    }

    suspend fun markCallbackHandled(id: Long): ApiResult<CallbackDto> = safeCall {
        val response = api.markCallbackHandled(id)
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) return@safeCall ApiResult.Error("Unable to update callback.")
        // An HTTP failure and a 2xx without data both produce the same message.
        response.body()?.data?.let { ApiResult.Success(it) }
            ?: ApiResult.Error("Unable to update callback.")
    }

    suspend fun reopenCallback(id: Long): ApiResult<CallbackDto> = safeCall {
        val response = api.reopenCallback(id)
        if (response.code() == 401) return@safeCall ApiResult.Unauthorized
        if (!response.isSuccessful) return@safeCall ApiResult.Error("Unable to update callback.")
        response.body()?.data?.let { ApiResult.Success(it) }
            ?: ApiResult.Error("Unable to update callback.")
    }

    suspend fun trashCallback(id: Long): ApiResult<Unit> = safeCall {
        val response = api.trashCallback(id)
        when {
            response.code() == 401 -> ApiResult.Unauthorized
            !response.isSuccessful -> ApiResult.Error("Unable to move callback to Trash.")
            else -> ApiResult.Success(Unit)
        }
    }

    /**
     * Sync this device's FCM token to the backend. Returns false when there is
     * no token or the registration fails.
     */
    suspend fun syncDeviceTokenRegistration(): Boolean {
        // With no push token available, this returns false without any network call.
        val fcmToken = PushTokens.current() ?: return false
        val result = safeCall {
            val response = api.registerDeviceToken(DeviceTokenRequest(token = fcmToken))
            // A 401 counts as a plain failure here, and the Error text is discarded because the
            // caller only checks for Success.
            if (response.isSuccessful) ApiResult.Success(Unit) else ApiResult.Error("register failed")
        }
        return result is ApiResult.Success
    }

    /**
     * Register a specific FCM token with the backend.
     */
    suspend fun registerDeviceToken(fcmToken: String): Boolean {
        // Same flow as syncDeviceTokenRegistration, but with a caller-supplied token and no null
        // check.
        val result = safeCall {
            val response = api.registerDeviceToken(DeviceTokenRequest(token = fcmToken))
            if (response.isSuccessful) ApiResult.Success(Unit) else ApiResult.Error("register failed")
        }
        return result is ApiResult.Success
    }

    suspend fun deregisterCurrentDevice() {
        val fcmToken = PushTokens.current() ?: return
        // Any exception or non-2xx status is ignored, and the caller gets no outcome.
        runCatching { api.deregisterDeviceToken(DeviceTokenRequest(token = fcmToken)) }
    }

    suspend fun logout() {
        // The local token is cleared whether or not the server call succeeds or throws.
        runCatching { api.logout() }
        tokenStore.clearToken()
    }

    suspend fun clearSession() {
        // Clears only the local token and makes no server call.
        tokenStore.clearToken()
    }

    /**
     * Catches Exception, not Throwable, so errors still propagate. Coroutine cancellation is
     * rethrown, so a cancelled caller stops instead of getting an Error. The fallback text is used
     * only when the exception has no localized message.
     */
    private inline fun <T> safeCall(block: () -> ApiResult<T>): ApiResult<T> = try {
        // A return@safeCall inside block ends block with the given ApiResult, which becomes the
        // value of this try.
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The exception's own localized message is shown to the caller as is whenever one exists.
        ApiResult.Error(e.localizedMessage ?: "Network error. Check your connection.")
    }

    /** Extract the first validation error or the message from an error body, falling back to [fallback]. */
    private fun apiErrorMessage(response: Response<*>, fallback: String): String {
        // Reading errorBody with string() consumes the stream, so each response's error body can
        // be read only once.
        val body = response.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            // A malformed or non-JSON body leaves parsed null, so the method falls through to
            // fallback.
            val parsed = runCatching { gson.fromJson(body, MessageResponse::class.java) }.getOrNull()
            // This takes the first message of the first field in errors. For
            // {"errors":{"email":["Taken"]},"message":"Invalid"} it returns "Taken"; the top-level
            // message is used only when errors is absent or its first list is empty.
            val firstValidation = parsed?.errors?.values?.firstOrNull()?.firstOrNull()
            if (firstValidation != null) return firstValidation
            if (!parsed?.message.isNullOrBlank()) return parsed!!.message!!
        }
        return fallback
    }

    private fun loginErrorMessage(response: Response<*>): String {
        // A 401 is answered before the body is read, so a server message sent with a rejected
        // login is never shown.
        if (response.code() == 401) return "Login failed. Please check your email and password."
        val body = response.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            val parsed = runCatching { gson.fromJson(body, MessageResponse::class.java) }.getOrNull()
            val firstValidation = parsed?.errors?.values?.firstOrNull()?.firstOrNull()
            if (firstValidation != null) return firstValidation
            // Unlike apiErrorMessage, a message that is present but blank is returned as it is.
            parsed?.message?.let { return it }
        }
        return "Login failed. Please check your email and password."
    }
}
