package com.norbelia.norbelia.data.analytics

import com.norbelia.norbelia.data.api.apis.EventsApi
import com.norbelia.norbelia.data.api.models.EventRequest
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * Sends an event to the backend, launched in [scope].
 *
 * Network and parse failures are swallowed here, so an analytics call never fails the caller.
 */
class ApiAnalytics(
    private val api: EventsApi,
    private val scope: CoroutineScope,
) : Analytics {
    override fun track(event: EventRequest.Name, data: Map<String, String>) {
        // track returns at once. The send runs later in scope, so its outcome never reaches the
        // caller.
        scope.launch {
            try {
                // With a Response return type, a non-2xx status does not throw, so a rejected
                // event is dropped without notice. Only the two exceptions below are caught here.
                api.postEvent(
                    EventRequest(
                        name = event,
                        platform = EventRequest.Platform.android,
                        data = data.ifEmpty { null },
                    ),
                )
            } catch (_: IOException) {
                // The request failed; the event is dropped.
            } catch (_: SerializationException) {
                // The response could not be parsed; the event is dropped.
            }
        }
    }
}
