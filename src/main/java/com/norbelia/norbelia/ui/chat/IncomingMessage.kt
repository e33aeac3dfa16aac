package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.memberLabel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

/** Who sent this event and what it says, or null when the sender is missing, unreadable or ourselves. */
fun incomingFrom(data: JsonObject?, selfId: UUID?): Incoming? {
    val sender = data?.get("sender_id")?.jsonPrimitive?.contentOrNull
    // A sender id that is not a valid UUID becomes null here instead of throwing, so the event is
    // dropped.
    val senderId = sender?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    val body = data?.get("body")?.jsonPrimitive?.contentOrNull
    if (senderId == null || senderId == selfId) return null
    // A missing body becomes an empty string, which bannerText later swaps for the photo label.
    return Incoming(senderId, (body ?: "").trim())
}

/** What the banner says for a message: its body, or the photo label when the body is empty. */
fun bannerText(body: String, photoLabel: String): String = body.ifEmpty { photoLabel }

/** The banner after one more message from `senderName`. */
fun nextBanner(current: MessageBanner?, senderName: String, text: String): MessageBanner =
    if (current?.senderName == senderName) {
        // Another message from the same sender replaces the text and counts one more, rather than
        // starting a new banner.
        current.copy(text = text, more = current.more + 1)
    } else {
        MessageBanner(senderName, text)
    }

/** The name to show for a sender: their member label (username, else display name), or the fallback. */
fun senderName(members: List<Member>, senderId: UUID, fallback: String): String =
    members.firstOrNull { it.userId == senderId }?.let(::memberLabel) ?: fallback
