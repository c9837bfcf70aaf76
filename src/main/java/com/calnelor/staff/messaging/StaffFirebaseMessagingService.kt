/*
 * Handles push token changes and incoming push messages. A new token is always recorded, and it is
 * sent to the backend only when a session token is stored. Messages are routed on their "type"
 * data key to room-call, callback-request or generic notifications. The two call types also ping
 * CallHistoryRefreshBus.
 */
package com.calnelor.staff.messaging

import com.calnelor.staff.data.PushTokens
import com.calnelor.staff.data.StaffRepository
import com.calnelor.staff.data.TokenStore
import com.calnelor.staff.notifications.RoomCallNotifications
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

class StaffFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Lazy, so applicationContext is read only after the service is attached, not at construction.
     */
    private val tokenStore: TokenStore by lazy { TokenStore(applicationContext) }
    private val repository: StaffRepository by lazy { StaffRepository(tokenStore) }

    override fun onNewToken(token: String) {
        PushTokens.update(token)
        // runBlocking holds the callback thread until the suspend calls finish.
        runBlocking {
            val session = tokenStore.currentToken()
            // With no stored session token, registration is skipped, though the token is still
            // kept through PushTokens.
            if (!session.isNullOrBlank()) {
                repository.registerDeviceToken(token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (data["type"]) {
            "room_call" -> {
                RoomCallNotifications.showRoomCall(
                    applicationContext,
                    roomNumber = data["room_number"],
                    department = data["department"],
                )
                CallHistoryRefreshBus.requestRefresh()
            }
            "callback_request" -> {
                RoomCallNotifications.showCallbackRequest(
                    applicationContext,
                    roomNumber = data["room_number"],
                    department = data["department"],
                )
                CallHistoryRefreshBus.requestRefresh()
            }
            else -> {
                // Unknown or missing types fall back to the notification payload, so a data-only
                // message with no notification shows nothing.
                message.notification?.let {
                    RoomCallNotifications.showGeneric(
                        applicationContext,
                        title = it.title,
                        body = it.body,
                    )
                }
            }
        }
    }
}
