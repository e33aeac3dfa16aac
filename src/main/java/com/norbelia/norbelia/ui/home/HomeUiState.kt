package com.norbelia.norbelia.ui.home

import com.norbelia.norbelia.data.home.HomeData
import java.util.UUID

/**
 * State of the Home screen: either loading, loaded [data], or an [error].
 * `switchingTo` marks an in-place trip switch that is still loading.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val data: HomeData? = null,
    val error: HomeError? = null,
    val refreshing: Boolean = false,
    /** The trip being switched to in place, while its load is in flight. */
    val switchingTo: UUID? = null,
)
