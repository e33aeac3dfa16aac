package com.norbelia.norbelia.data.realtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Helpers for the realtime layer: encoding outbound and decoding inbound
 * WebSocket frames.
 */

/** Lenient: a server may add fields this client does not know about yet. */
private val frameJson = Json { ignoreUnknownKeys = true }

/** Realtime event types this client knows about. */
private val KNOWN_EVENTS = setOf(
    "message.new", "message.reaction",
    "typing", "poll.vote", "poll.closed", "expense.changed", "plan.changed",
    "packing.changed", "notification.new",
)

fun encodeAuth(token: String): String =
    buildJsonObject { put("type", "auth"); put("token", token) }.toString()

fun encodeSubscribe(tripId: String): String =
    buildJsonObject { put("type", "subscribe"); put("trip_id", tripId) }.toString()

fun encodePing(): String =
    buildJsonObject { put("type", "ping") }.toString()

fun encodeTyping(tripId: String): String =
    buildJsonObject { put("type", "typing"); put("trip_id", tripId) }.toString()

/**
 * Parse one inbound server frame.
 *
 * - `{"type":"subscribed","trip_id":"<id>"}` -> [ServerFrame.Subscribed].
 * - `{"type":"pong"}` -> [ServerFrame.Pong].
 * - `{"type":"error","code":"<code>"}` -> [ServerFrame.Error] (empty code if absent).
 * - `{"type":"authenticated"}` -> [ServerFrame.Authenticated].
 * - any other type with a trip_id -> [ServerFrame.Event], with `data` if it is an object.
 * - anything else, including text that is not a JSON object -> [ServerFrame.Unknown].
 */
fun decodeFrame(text: String): ServerFrame {
    // Catches both unparseable text and valid JSON that is an array or primitive, so neither one
    // throws.
    val obj = runCatching { frameJson.parseToJsonElement(text).jsonObject }.getOrElse {
        // Not a JSON object -> ignore it, do not throw.
        return ServerFrame.Unknown
    }
    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: return ServerFrame.Unknown
    // A JSON null trip_id counts as absent.
    val tripId = obj["trip_id"]?.jsonPrimitive?.contentOrNull

    // Control types are matched first, so an event can never carry one of these type names.
    return when (type) {
        "subscribed" -> {
            // A subscribed ack with no trip_id is dropped rather than treated as an event.
            if (tripId != null) ServerFrame.Subscribed(tripId) else ServerFrame.Unknown
        }
        "pong" -> ServerFrame.Pong
        "error" -> ServerFrame.Error(obj["code"]?.jsonPrimitive?.contentOrNull ?: "")
        "authenticated" -> ServerFrame.Authenticated
        // An event: `data` is optional, but a trip_id is required.
        else -> if (tripId != null) {
            // The type is not checked against the known set here; isKnownEventType is a separate
            // check. A data field that is an array, primitive or null gives null data.
            ServerFrame.Event(
                type = type,
                tripId = tripId,
                data = obj["data"] as? JsonObject,
            )
        } else {
            ServerFrame.Unknown
        }
    }
}

/** Whether [type] is one of the known realtime event types. */
fun isKnownEventType(type: String): Boolean = type in KNOWN_EVENTS
