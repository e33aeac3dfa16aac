/*
 * Partial update for a plan item, serialized with kotlinx.serialization for the API.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers set only the values they change.
 */
@Serializable
data class PlanItemPatch(
    val title: String? = null,
    @SerialName("day_index") val dayIndex: Int? = null,
    @SerialName("slot_start") val slotStart: Int? = null,
    @SerialName("slot_end") val slotEnd: Int? = null,
    val unschedule: Boolean? = null,
)
