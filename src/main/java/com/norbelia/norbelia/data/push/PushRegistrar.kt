package com.norbelia.norbelia.data.push

import android.content.Context
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.models.DeviceRequest
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * Hands the app's FCM token to the backend.
 */
class PushRegistrar(
    private val context: Context,
    private val api: MeApi,
    private val scope: CoroutineScope,
) {
    /** Fetches the current token and registers it. No-op when Firebase isn't set up. */
    fun register() {
        // FirebaseMessaging.getInstance() throws when no default FirebaseApp exists, so return
        // first.
        if (FirebaseApp.getApps(context).isEmpty()) return // Firebase isn't configured
        FirebaseMessaging.getInstance().token.addOnSuccessListener(::send)
    }

    fun send(token: String) {
        // Runs on the injected scope. Only IO and serialization errors are swallowed; any other
        // exception reaches the scope.
        scope.launch {
            try {
                api.registerDevice(DeviceRequest(DeviceRequest.Platform.android, token))
            } catch (e: IOException) {
                // Best-effort: failures are ignored.
            } catch (e: SerializationException) {
            }
        }
    }
}
