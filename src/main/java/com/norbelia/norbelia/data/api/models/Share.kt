/*
 * A user's amount entry; the Contextual UUID needs a serializer registered in the Json serializers
 * module.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Share(
    @SerialName("user_id")
    @Contextual
    val userId: UUID,
    val amount: Long
)
