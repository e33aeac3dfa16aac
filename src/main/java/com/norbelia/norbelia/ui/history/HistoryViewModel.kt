package com.norbelia.norbelia.ui.history

import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.history.HistoryRepository
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The View/ViewModel seam for the History tab. Loads the history and lets a completed trip be
 * reopened, after which it leaves this tab and is handed back to the caller. Scheduling is
 * injected through [scope].
 */
class HistoryViewModel(
    private val repository: HistoryRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    init {
        load()
    }

    /** The initial / refresh load. */
    fun load() {
        // Replaces the whole state except busy, so earlier data and any reopenFailed flag are
        // cleared until the load ends.
        _state.value = HistoryUiState(loading = true, busy = _state.value.busy)
        scope.launch {
            try {
                val data = repository.load()
                _state.value = HistoryUiState(loading = false, data = data, busy = _state.value.busy)
            } catch (_: ApiFailure) {
                _state.value = HistoryUiState(loading = false, error = true, busy = _state.value.busy)
            } catch (_: IOException) {
                _state.value = HistoryUiState(loading = false, error = true, busy = _state.value.busy)
            }
        }
    }

    /**
     * Reopens a completed trip: the trip leaves this tab, then [onReopened] fires.
     * Gated against re-entry while in flight.
     */
    fun reopen(tripId: UUID, onReopened: () -> Unit) {
        // A reopen requested while one is in flight is dropped, not queued.
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true)
        scope.launch {
            try {
                repository.reopen(tripId)
                // Drop the reopened trip from the list.
                val data = _state.value.data
                // Rereads state after the suspend, so a load that finished meanwhile is filtered
                // too. Null data stays null.
                _state.value =
                    _state.value.copy(
                        data = data?.copy(trips = data.trips.filter { it.id != tripId }),
                        busy = false,
                        reopenFailed = false,
                    )
                // Runs only after the list no longer shows the trip, never on failure.
                onReopened()
            } catch (_: ApiFailure) {
                // Clearing busy allows a retry. The trip stays in the list.
                _state.value = _state.value.copy(busy = false, reopenFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(busy = false, reopenFailed = true)
            }
        }
    }
}
