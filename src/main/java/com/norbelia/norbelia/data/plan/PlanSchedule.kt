package com.norbelia.norbelia.data.plan

/**
 * Schedule projection of a plan item: its title plus optional day and slot.
 */
data class PlanSchedule(
    val title: String,
    val dayIndex: Int?,
    val slotStart: Int?,
    val slotEnd: Int?,
)
