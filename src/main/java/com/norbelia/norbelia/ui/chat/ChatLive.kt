package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.chat.dropExpiredTyping
import com.norbelia.norbelia.data.chat.messageOf
import com.norbelia.norbelia.data.chat.noteTyping
import com.norbelia.norbelia.data.chat.reactionOf
import com.norbelia.norbelia.data.chat.ReactionChange
import com.norbelia.norbelia.data.chat.TYPING_TTL_MS
import com.norbelia.norbelia.data.chat.typingUserId
import com.norbelia.norbelia.data.realtime.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/** How often expired typing indicators are cleared. */
private const val TYPING_SWEEP_MS = 1_000L

/**
 * Real-time chat. Listens on the shared connection ([RealtimeClient]) for
 * the chat events of the open trip and hands them back to the caller as
 * plain effects.
 */
internal class ChatLive(
    private val realtime: RealtimeClient,
    private val now: () -> Long,
    private val tripId: () -> UUID?,
    private val selfId: () -> UUID?,
    private val onTyping: (List<UUID>) -> Unit,
    private val onChanged: suspend (UUID) -> Unit,
    private val onMessage: suspend (UUID, Message, fresh: Boolean) -> Unit,
    private val onReaction: suspend (UUID, ReactionChange) -> Unit,
) {
    /** Expiry time of each member's typing indicator. */
    private var typingUntil: Map<UUID, Long> = emptyMap()

    /** Start listening for the lifetime of [scope]. */
    fun start(scope: CoroutineScope) {
        scope.launch { watch() }
        scope.launch { sweep() }
    }

    /** Forget the open trip's typing indicators. */
    fun clear() {
        typingUntil = emptyMap()
        onTyping(emptyList())
    }

    /** A message that came by push goes the way of a live `message.new` for its trip. */
    suspend fun message(m: Message) {
        val openTrip = tripId() ?: return
        if (m.tripId == openTrip) onMessage(openTrip, m, true)
    }

    private suspend fun watch() {
        realtime.events.collect { event ->
            val openTrip = tripId() ?: return@collect
            // The open trip is read on every event, so switching trips takes effect without
            // restarting. Events are skipped while no trip is open or when they belong to another
            // trip.
            if (event.tripId != openTrip.toString()) return@collect
            when (event.type) {
                "message.reaction" -> {
                    val change = reactionOf(event.data)
                    // A payload that cannot be parsed falls back to onChanged for the trip.
                    if (change != null) onReaction(openTrip, change)
                    else onChanged(openTrip)
                }
                "typing" -> rememberTyping(event.data)
                "message.new", "message.edited" -> {
                    val message = messageOf(event.data)
                    // Only "message.new" counts as fresh; edits pass false.
                    if (message == null) onChanged(openTrip)
                    else onMessage(openTrip, message, event.type == "message.new")
                }
            }
        }
    }

    /** One `typing` frame: keep (or refresh) the member's indicator for 3 seconds. */
    private fun rememberTyping(data: JsonObject?) {
        val userId = typingUserId(data) ?: return
        // The user's own typing frames never show as an indicator.
        if (userId == selfId()) return
        // An indicator set at now() = 10_000 expires at 13_000. With the one-second sweep, it
        // disappears 3–4 seconds after the member's last frame.
        typingUntil = noteTyping(typingUntil, userId, now() + TYPING_TTL_MS)
        onTyping(typingUntil.keys.toList())
    }

    /** Drop expired typing indicators once a second. */
    private suspend fun sweep() {
        while (true) {
            delay(TYPING_SWEEP_MS)
            val fresh = dropExpiredTyping(typingUntil, now())
            // Map equality is structural, so listeners hear only about real changes, not every
            // tick.
            if (fresh != typingUntil) {
                typingUntil = fresh
                onTyping(fresh.keys.toList())
            }
        }
    }
}
