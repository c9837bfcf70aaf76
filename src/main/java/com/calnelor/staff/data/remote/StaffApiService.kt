/*
 * Declares the staff backend's HTTP endpoints as Retrofit suspend functions, so calls run inside
 * coroutines. Each returns the raw Response, letting callers check the status code and error body
 * before reading the parsed body, which may be null. Paths are relative and resolve against the
 * Retrofit instance's base URL.
 */
package com.calnelor.staff.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path

interface StaffApiService {

    @POST("api/staff/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @GET("api/staff/requests")
    suspend fun getRequests(): Response<RequestListResponse>

    @GET("api/staff/callbacks")
    suspend fun getCallbacks(): Response<CallbackListResponse>

    @GET("api/staff/call-events")
    suspend fun getCallEvents(): Response<CallEventListResponse>

    @GET("api/staff/me")
    suspend fun getMe(): Response<ProfileResponse>

    @POST("api/staff/logout")
    suspend fun logout(): Response<MessageResponse>

    @POST("api/staff/device-tokens")
    suspend fun registerDeviceToken(@Body body: DeviceTokenRequest): Response<MessageResponse>

    @HTTP(method = "DELETE", path = "api/staff/device-tokens", hasBody = true)
    suspend fun deregisterDeviceToken(@Body body: DeviceTokenRequest): Response<MessageResponse>

    /**
     * The id fills the {id} path segment; this call returns a CallEventActionResponse rather than
     * a plain MessageResponse.
     */
    @POST("api/staff/call-events/{id}/mark-answered")
    suspend fun markCallEventAnswered(
        @Path("id") id: Long,
    ): Response<CallEventActionResponse>

    @POST("api/staff/call-events/{id}/trash")
    suspend fun trashCallEvent(
        @Path("id") id: Long,
    ): Response<MessageResponse>

    @POST("api/staff/callbacks/{id}/mark-handled")
    suspend fun markCallbackHandled(
        @Path("id") id: Long,
    ): Response<CallbackActionResponse>

    /**
     * reopenCallback posts to mark-pending, putting a handled callback back into the pending
     * state.
     */
    @POST("api/staff/callbacks/{id}/mark-pending")
    suspend fun reopenCallback(
        @Path("id") id: Long,
    ): Response<CallbackActionResponse>

    @POST("api/staff/callbacks/{id}/trash")
    suspend fun trashCallback(
        @Path("id") id: Long,
    ): Response<MessageResponse>
}
