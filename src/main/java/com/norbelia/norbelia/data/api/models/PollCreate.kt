/*
 * Carries a new poll's question, option labels and end time, and serializes the end time under the
 * "ends_at" key.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PollCreate(
    val question: String,
    val options: List<String>,
    @SerialName("ends_at") @Contextual val endsAt: OffsetDateTime,
    val multiple: Boolean? = null
)
