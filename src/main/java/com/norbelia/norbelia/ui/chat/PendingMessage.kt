package com.norbelia.norbelia.ui.chat

import java.time.OffsetDateTime
import java.util.UUID

/** A message that is still sending, or that failed to send. */
data class PendingMessage(
    val localId: String,
    val body: String,
    val replyToId: UUID?,
    val media: List<PendingMedia>,
    val createdAt: OffsetDateTime,
    val state: PendingState = PendingState.SENDING,
    val problem: SendProblem = SendProblem.GENERIC,
)
