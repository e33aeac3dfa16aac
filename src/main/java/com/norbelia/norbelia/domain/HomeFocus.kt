/*
 * The chosen home state, its trips, and days since a trip ended.
 */
package com.norbelia.norbelia.domain

import com.norbelia.norbelia.data.api.models.Trip

data class HomeFocus(
    val kind: HomeKind,
    val trip: Trip? = null,
    val last: Trip? = null,
    val banner: Trip? = null,
    val daysAgo: Int = 0,
)
