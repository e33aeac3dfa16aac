/*
 * Serializable request body that sends one nullable trip id under the JSON key trip_id; encoding
 * the UUID needs a contextual serializer registered at runtime.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CurrentTripRequest(
    @SerialName("trip_id")
    @Contextual
    val tripId: UUID?
)
