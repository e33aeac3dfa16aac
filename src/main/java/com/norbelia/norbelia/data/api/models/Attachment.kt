package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Attachment(
    @Contextual val id: UUID,
    @SerialName("upload_id") @Contextual val uploadId: UUID,
    val kind: Kind,
    @SerialName("file_name") val fileName: String
) {
    @Serializable
    enum class Kind(val value: String) {
        @SerialName("image") image("image"),
        @SerialName("video") video("video"),
    }
}
