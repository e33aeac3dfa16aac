package com.norbelia.norbelia.data.chat

import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Message
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class ChatData(
    @Contextual val tripId: UUID?,
    @Contextual val currentUserId: UUID,
    val messages: List<Message>,
    val members: List<Member>
)
