package com.norbelia.norbelia.ui.trips

import com.norbelia.norbelia.data.history.TripSummaryData

/** What the trip summary screen renders: a loading state, the loaded data, a load error, or a
 *  notice that a reopen failed. */
data class TripSummaryUiState(
    val loading: Boolean = true,
    val data: TripSummaryData? = null,
    val error: Boolean = false,
    val reopenFailed: Boolean = false,
    /** A reopen is in flight. */
    val busy: Boolean = false,
)
