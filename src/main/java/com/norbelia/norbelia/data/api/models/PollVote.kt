/*
 * Holds a poll vote as one option UUID, a list of them, or neither; Contextual UUIDs need a
 * serializer registered at runtime.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollVote(
    @SerialName("option_id")
    val optionId: @Contextual UUID? = null,

    @SerialName("option_ids")
    val optionIds: List<@Contextual UUID>? = null
)
