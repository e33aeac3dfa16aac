package com.norbelia.norbelia.ui.history

import com.norbelia.norbelia.data.history.HistoryData

/** UI state of the [HistoryScreen], as driven by [HistoryViewModel]. */
data class HistoryUiState(
    /** A first/refresh load is in flight. */
    val loading: Boolean = true,
    /** The loaded data; null until the first successful load or while loading/failed. */
    val data: HistoryData? = null,
    /** The initial/refresh load failed. */
    val error: Boolean = false,
    /** A reopen failed. */
    val reopenFailed: Boolean = false,
    /** True while a reopen is in flight — gates re-entry. */
    val busy: Boolean = false,
)
