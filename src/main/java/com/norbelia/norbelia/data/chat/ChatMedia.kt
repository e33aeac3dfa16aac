package com.norbelia.norbelia.data.chat

import com.norbelia.norbelia.data.api.models.UploadCreate
import java.io.InputStream

/** A picked photo or video: where it lives, its name, format and size, and how to read it. */
data class ChatMedia(
    val uri: String,
    val name: String,
    val mime: UploadCreate.Mime,
    val sizeBytes: Long,
    val open: () -> InputStream,
) {
    val isVideo: Boolean get() = isVideo(mime)
}
