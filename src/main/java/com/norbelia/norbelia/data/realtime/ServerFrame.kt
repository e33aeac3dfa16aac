package com.norbelia.norbelia.data.realtime

import kotlinx.serialization.json.JsonObject

/** A decoded inbound frame from the realtime WebSocket. */
sealed interface ServerFrame {
    /** A `{"type":"subscribed","trip_id":"<id>"}` ack. */
    data class Subscribed(val tripId: String) : ServerFrame

    /** A `{"type":"pong"}` heartbeat reply. */
    data object Pong : ServerFrame

    /** A real-time event envelope: `{"type":..,"trip_id":..,"data":..}`. */
    data class Event(
        val type: String,
        val tripId: String,
        val data: JsonObject?,
    ) : ServerFrame

    /** A `{"type":"error","code":..}` frame. */
    data class Error(val code: String) : ServerFrame

    /** A `{"type":"authenticated"}` frame. */
    data object Authenticated : ServerFrame

    /** Anything unrecognized or malformed. */
    data object Unknown : ServerFrame
}
