/*
 * Pairs an optional trip id and name with that trip's service counts for serialization.
 */
package com.norbelia.norbelia.data.services

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Encoding tripId requires a contextual UUID serializer to be registered.
 */
@Serializable
data class ServicesData(
    @Contextual val tripId: UUID?,
    val tripName: String?,
    val counts: ServiceCounts,
)
