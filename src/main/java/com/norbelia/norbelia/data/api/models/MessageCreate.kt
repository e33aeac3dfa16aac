/*
 * Request body for creating a message; the text, the reply target and the upload IDs are all
 * optional.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class MessageCreate(
    @SerialName("body") val body: String? = null,
    @SerialName("reply_to_id") val replyToId: @Contextual UUID? = null,
    @SerialName("upload_ids") val uploadIds: List<@Contextual UUID>? = null,
)
