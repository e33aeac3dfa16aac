package com.norbelia.norbelia.ui.home

import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.home.HomeRepository
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates the Home data load/refresh, the in-place trip switch, the
 * celebration seam and opening a trip's expenses.
 *
 * It owns NO Android lifecycle: the [scope] is injected and the navigation
 * write-back is passed in by the caller.
 */
class HomeViewModel(
    private val repository: HomeRepository,
    private val scope: CoroutineScope,
    /**
     * The UI-facing dispatcher the open-expenses callback is re-attached to after
     * the awaited [HomeRepository.openTrip] — see [openTripExpenses]. Null =
     * the app's Main dispatcher.
     */
    private val ui: CoroutineContext? = null,
) {
    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /** The user-picked trip id — the explicit-switch override sent to the repo. */
    private var pickedId: UUID? = null

    /** Wall-clock of the last successful load — for the staleness rule. */
    private var loadedAt: Long = 0L

    /**
     * The trip whose expenses were last opened — the idempotency guard: the first
     * open of a trip performs the repository open (awaited), a repeat of the SAME
     * trip navigates without opening again. Reset by [load].
     */
    private var openedTripId: UUID? = null

    /**
     * Fired when the selected trip changes: on [load], on [pickTrip], and before
     * navigating after a newly opened trip. Default no-op.
     */
    var onTripChanged: () -> Unit = {}

    init {
        loadNow()
    }

    /**
     * Full reload — the explicit-refresh path. Skipped while a load is in flight;
     * a failure after a prior good load keeps the existing data.
     */
    fun refresh() {
        // The initial state has loading = true, so calls made before the init load settles do
        // nothing.
        if (_state.value.loading) return
        // With no data (the first load failed or never finished), fall back to the full-page load
        // so an error state is replaced rather than kept under a refreshing flag.
        if (_state.value.data == null) {
            loadNow()
            return
        }
        _state.value = _state.value.copy(refreshing = true)
        scope.launch {
            try {
                val data = repository.load(pickedId)
                // A fresh state clears refreshing, switchingTo and any error in a single write.
                _state.value = HomeUiState(loading = false, data = data)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // Silent in-place failure: keep the last-good data, only drop the
                // refreshing flag.
                _state.value = _state.value.copy(refreshing = false)
            } catch (e: IOException) {
                // Same silent in-place failure as ApiFailure above.
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    /**
     * Silent refresh — a full reload only when more than [STALE_MS] have passed
     * since the last successful load.
     */
    fun refreshIfStale() {
        val now = System.currentTimeMillis()
        // loadedAt starts at 0, so until the first successful load this is always true. For
        // example, loaded at 100_000 ms, a call at 131_000 (31 s later) refreshes and one at
        // 125_000 does not.
        if (now - loadedAt > STALE_MS) refresh()
    }

    /**
     * Open trip expenses: the repository open is AWAITED before [then] runs. The
     * open happens only on the FIRST open of a trip; a repeat open of the same
     * trip runs [then] without opening again.
     */
    fun openTripExpenses(
        tripId: java.util.UUID,
        then: () -> Unit,
    ) {
        scope.launch {
            var switched = false
            // The marker is set only after openTrip returns, so if it throws, then() is not called
            // and the next call for this trip opens again.
            if (openedTripId != tripId) {
                repository.openTrip(tripId)
                openedTripId = tripId
                switched = true
            }
            // The awaited open may resume off the UI thread, so re-attach to the
            // ui dispatcher (Main.immediate when none was given) before the
            // UI-facing callbacks.
            withContext(ui ?: Dispatchers.Main.immediate) {
                // A newly opened trip is also a trip change.
                if (switched) onTripChanged()
                then()
            }
        }
    }

    /**
     * Switch to a user-picked trip IN PLACE: keep the current data, set
     * `switchingTo`, and fetch that trip's data via [HomeRepository.load] with
     * the explicit id. On failure revert the switch to the prior id.
     */
    fun pickTrip(tripId: UUID) {
        // A switch BEFORE the first load settles uses the normal full-page loading
        // state, so this load carries tripId.
        if (_state.value.data == null) {
            pickedId = tripId
            onTripChanged()
            loadNow()
            return
        }
        // Kept so a failed fetch restores the previous override for later loads.
        val prev = pickedId
        pickedId = tripId
        onTripChanged()
        // Set `switchingTo` (not `loading`) and keep the data until the fetch
        // completes.
        _state.value = _state.value.copy(refreshing = false, switchingTo = tripId)
        scope.launch {
            try {
                val data = repository.load(tripId)
                // A later pick supersedes this one; its result is dropped.
                if (pickedId != tripId) return@launch
                _state.value = HomeUiState(loading = false, data = data)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                if (pickedId != tripId) return@launch
                // Revert the switch on failure and clear the in-place switch marker.
                pickedId = prev
                // copy keeps the last-good data on screen; only the pending switch marker is
                // dropped.
                _state.value = _state.value.copy(switchingTo = null)
            } catch (e: IOException) {
                if (pickedId != tripId) return@launch
                pickedId = prev
                _state.value = _state.value.copy(switchingTo = null)
            }
        }
    }

    /**
     * Consume the celebration seam: mark it as celebrated and refresh.
     */
    fun finishCelebration(tripId: java.util.UUID) {
        repository.markCelebrated(tripId)
        refresh()
    }

    /** Explicit public full-reload entry. */
    fun load() {
        // Reset the last-opened-trip marker so the next open-trip-expenses opens
        // again, and signal the host that the trip may have changed.
        openedTripId = null
        // Fired before the load starts, not when it completes.
        onTripChanged()
        loadNow()
    }

    private fun loadNow() {
        // Replaces the whole state, dropping any shown data. Its failures set an error instead of
        // keeping data.
        _state.value = HomeUiState(loading = true)
        scope.launch {
            try {
                val data = repository.load(pickedId)
                _state.value = HomeUiState(loading = false, data = data)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                _state.value = HomeUiState(loading = false, error = HomeError.SERVER)
            } catch (e: IOException) {
                _state.value = HomeUiState(loading = false, error = HomeError.NETWORK)
            }
        }
    }

    private companion object {
        /**
         * 30 seconds, compared against wall-clock milliseconds.
         */
        const val STALE_MS = 30_000L
    }
}
