package com.norbelia.norbelia.data.push

import com.norbelia.norbelia.data.chat.PushedMessages
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Receives FCM messages: forwards new tokens to the backend and draws incoming pushes.
 */
@AndroidEntryPoint(FirebaseMessagingService::class)
class NorbeliaMessagingService : Hilt_NorbeliaMessagingService() {
    @Inject lateinit var registrar: PushRegistrar

    /**
     * FCM can rotate the token at any time, so each new token is sent to the backend as soon as it
     * arrives.
     */
    override fun onNewToken(token: String) = registrar.send(token)

    override fun onMessageReceived(message: RemoteMessage) {
        // A `message` push is also handed to the live chat.
        if (message.data["kind"] == "message") {
            PushedMessages.offer(message.data["message"])
        }
        // Title and body come from the notification block, falling back to the data payload.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"].orEmpty()
        PushNotifications.show(
            this,
            title,
            body,
            kind = message.data["kind"],
            tripId = message.data["trip_id"],
        )
    }
}
