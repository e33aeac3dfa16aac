/*
 * Turns pushed JSON into Message and ReactionChange values and folds them into in-memory chat
 * state. Decoders return null on blank, missing or malformed input, and withMessage and
 * withReaction return updated copies.
 */
package com.norbelia.norbelia.data.chat

import com.norbelia.norbelia.data.api.infrastructure.Serializer
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.Reaction
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

const val EXTRA_MESSAGE = "message"

private const val PUSH_REPLAY = 16

fun decodeMessage(json: String?): Message? {
    if (json.isNullOrBlank()) return null
    return runCatching { Serializer.kotlinxSerializationJson.decodeFromString(Message.serializer(), json) }
        .getOrNull()
}

fun messageOf(data: JsonObject?): Message? {
    if (data == null) return null
    return runCatching {
        Serializer.kotlinxSerializationJson.decodeFromJsonElement(Message.serializer(), data)
    }.getOrNull()
}

fun reactionOf(data: JsonObject?): ReactionChange? {
    if (data == null) return null
    fun text(key: String): String? = data[key]?.jsonPrimitive?.contentOrNull
    // Malformed ids yield null instead of throwing.
    fun id(key: String): UUID? = text(key)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    // Any absent field, non-boolean flag or unparsable UUID ends the whole parse with null through
    // the elvis returns.
    return ReactionChange(
        messageId = id("message_id") ?: return null,
        emoji = text("emoji") ?: return null,
        userId = id("user_id") ?: return null,
        added = data["added"]?.jsonPrimitive?.booleanOrNull ?: return null,
    )
}

/**
 * A known id is replaced in place and keeps its position; an unknown one is appended and the list
 * is re-sorted newest first.
 */
fun withMessage(messages: List<Message>, message: Message): List<Message> =
    if (messages.any { it.id == message.id }) {
        messages.map { if (it.id == message.id) message else it }
    } else {
        (messages + message).sortedByDescending { it.createdAt }
    }

fun withReaction(message: Message, change: ReactionChange): Message {
    if (message.id != change.messageId) return message
    val reactions = message.reactions
    val others = reactions.filter { it.emoji != change.emoji }
    // The user is removed first, so an add puts them back once rather than listing them twice, and
    // removing an absent user changes nothing.
    val people = (reactions.firstOrNull { it.emoji == change.emoji }?.userIds.orEmpty() - change.userId)
        .let { if (change.added) it + change.userId else it }
    // An emptied group is dropped, an existing one is rebuilt at its old position, and a new emoji
    // goes last; removing a reaction's only user leaves just the other reactions.
    val updated = if (people.isEmpty()) others
    else if (others.size < reactions.size) reactions.map {
        if (it.emoji == change.emoji) Reaction(change.emoji, people) else it
    } else reactions + Reaction(change.emoji, people)
    return message.copy(reactions = updated)
}
