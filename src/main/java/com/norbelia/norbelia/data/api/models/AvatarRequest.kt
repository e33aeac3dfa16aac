package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AvatarRequest(
    @SerialName("upload_id") @Contextual val uploadId: UUID
)
