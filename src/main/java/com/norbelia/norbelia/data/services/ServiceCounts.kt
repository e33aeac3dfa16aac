package com.norbelia.norbelia.data.services

import kotlinx.serialization.Serializable

/**
 * scheduled never exceeds planTotal, nor checked packingTotal; dayIndexes [1, null, 2] gives 2 of
 * 3, and empty lists give zeros.
 */
@Serializable
data class ServiceCounts(
    val scheduled: Int,   // entries with a day index
    val planTotal: Int,
    val checked: Int,     // entries checked off
    val packingTotal: Int,
    val polls: Int,
)

// Counts scheduled and checked entries alongside their totals.
fun summarizeServices(dayIndexes: List<Int?>, checked: List<Boolean>, polls: Int) =
    ServiceCounts(
        scheduled = dayIndexes.count { it != null },
        planTotal = dayIndexes.size,
        checked = checked.count { it },
        packingTotal = checked.size,
        polls = polls,
    )
