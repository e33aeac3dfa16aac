/*
 * One user adding or removing one emoji on one message.
 */
package com.norbelia.norbelia.data.chat

import java.util.UUID

data class ReactionChange(
    val messageId: UUID,
    val emoji: String,
    val userId: UUID,
    val added: Boolean,
)
