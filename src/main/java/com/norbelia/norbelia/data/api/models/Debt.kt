/*
 * One serializable debt from one UUID to another with a Long amount; both UUID fields need a
 * contextual serializer registered at runtime.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Debt (
    @Contextual
    val from: UUID,
    @Contextual
    val to: UUID,
    val amount: Long
)
