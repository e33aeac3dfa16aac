/*
 * Serializable payment of a Long amount from one user to another, keyed by user UUIDs.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding fails unless the Json serializers module registers a contextual UUID serializer.
 */
@Serializable
data class PaymentCreate(
    @SerialName("from_user") val fromUser: @Contextual UUID,
    @SerialName("to_user") val toUser: @Contextual UUID,
    val amount: Long
)
