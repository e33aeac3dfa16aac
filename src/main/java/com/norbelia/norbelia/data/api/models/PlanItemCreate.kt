/*
 * Serializes a plan item as a required title plus optional day and slot numbers under snake_case
 * JSON keys.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three numbers default to null, so a title alone builds a valid instance.
 */
@Serializable
data class PlanItemCreate(
    val title: String,
    @SerialName("day_index") val dayIndex: Int? = null,
    @SerialName("slot_start") val slotStart: Int? = null,
    @SerialName("slot_end") val slotEnd: Int? = null,
)
