/*
 * Holds everything the chat screen shows in one immutable value: the loaded conversation, older
 * pages, the draft with its reply, edit and media, pending sends, error flags and who is typing.
 * ChatViewModel publishes it and replaces it with copies, and the screen reads it.
 */
package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.chat.ChatData
import com.norbelia.norbelia.data.chat.ChatMedia
import com.norbelia.norbelia.data.chat.MediaProblem
import java.util.UUID

data class ChatUiState(
    val loading: Boolean = true,
    val data: ChatData? = null,
    val error: Boolean = false,
    val older: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val loadingOlder: Boolean = false,
    val draft: String = "",
    val replyTo: Message? = null,
    val editing: Message? = null,
    val media: List<ChatMedia> = emptyList(),
    val pending: List<PendingMessage> = emptyList(),
    val sendFailed: Boolean = false,
    val sendProblem: SendProblem = SendProblem.GENERIC,
    val mediaProblem: MediaProblem? = null,
    val typingUserIds: List<UUID> = emptyList(),
    val refreshing: Boolean = false,
)
