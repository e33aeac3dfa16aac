package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caller's money in one trip, in tomans.
 */
@Serializable
data class MySummary(
    val owed: Long,
    val paid: Long,
    val receivable: Long,
    @SerialName("trip_total") val tripTotal: Long,
    @SerialName("my_share") val myShare: Long
)
