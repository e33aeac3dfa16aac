package com.norbelia.norbelia.ui.chat

import java.util.UUID

/** One media item, shown from its upload or from its local file. */
data class MediaTile(
    val key: String,
    val uploadId: UUID?,
    val localUri: String?,
    val video: Boolean,
    /** How far an upload is through, or null. */
    val progress: Float?,
    val extension: String,
)
