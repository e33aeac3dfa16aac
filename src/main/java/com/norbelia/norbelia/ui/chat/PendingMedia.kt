package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.chat.ChatMedia
import java.util.UUID

/** A picked attachment with its upload progress and upload id. */
data class PendingMedia(
    val media: ChatMedia,
    val progress: Float = 0f,
    val uploadId: UUID? = null,
)
