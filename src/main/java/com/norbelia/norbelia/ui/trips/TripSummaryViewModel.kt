package com.norbelia.norbelia.ui.trips

import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.history.TripSummaryRepository
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the trip summary: loads the summary, opens / reopens a trip, and exposes the
 * result as [TripSummaryUiState] for [TripSummaryScreen]. The summary is fetched once on creation.
 */
class TripSummaryViewModel(
    private val repository: TripSummaryRepository,
    private val tripId: UUID,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(TripSummaryUiState())
    val state: StateFlow<TripSummaryUiState> = _state.asStateFlow()

    init { load() }

    /** Fetches the summary. While it loads the state carries no data and no error; success swaps
     *  in the data; an API or I/O failure surfaces the error state. */
    fun load() {
        // Replaces the whole state, so a retry also clears busy and any earlier reopen notice.
        _state.value = TripSummaryUiState(loading = true)
        scope.launch {
            try {
                val data = repository.load(tripId)
                _state.value = TripSummaryUiState(loading = false, data = data)
            } catch (_: ApiFailure) {
                _state.value = TripSummaryUiState(loading = false, error = true)
            } catch (_: IOException) {
                _state.value = TripSummaryUiState(loading = false, error = true)
            }
        }
    }

    /** Opens the trip (marking it open), then runs [then]. */
    fun openExpenses(then: () -> Unit) {
        scope.launch {
            repository.openTrip(tripId)
            // Runs only after openTrip returns, on the scope's dispatcher. If openTrip throws, it
            // is skipped.
            then()
        }
    }

    /** Reopens a closed trip (no-op while one is in flight). On success [onReopened] runs; an API
     *  or I/O failure surfaces a notice. */
    fun reopen(onReopened: () -> Unit) {
        // Taps while a reopen is pending are ignored.
        if (_state.value.busy) return
        // Clears the old notice so it reflects only this attempt. copy keeps the loaded data on
        // screen.
        _state.value = _state.value.copy(reopenFailed = false, busy = true)
        scope.launch {
            try {
                repository.reopen(tripId)
                // busy is cleared before the callback, so the screen is idle again if it stays.
                _state.value = _state.value.copy(busy = false)
                onReopened()
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(reopenFailed = true, busy = false)
            } catch (_: IOException) {
                _state.value = _state.value.copy(reopenFailed = true, busy = false)
            }
        }
    }
}
