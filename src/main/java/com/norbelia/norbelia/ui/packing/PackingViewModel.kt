package com.norbelia.norbelia.ui.packing

import com.norbelia.norbelia.data.api.models.PackingItem
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.packing.PackingData
import com.norbelia.norbelia.data.packing.PackingRepository
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the Packing screen: the trip's packing list plus checking, adding,
 * deleting and sharing items through [PackingRepository]. List changes are
 * applied to the state only after the server confirms them.
 */
class PackingViewModel(
    private val repository: PackingRepository,
    private val scope: CoroutineScope,
    /** Optional disk cache so the last list paints instantly on a cold open. */
    private val cache: TabCache<PackingData>? = null,
) {
    private val _state = MutableStateFlow(PackingUiState())
    /** Observed by the screen; never mutated outside this view-model. */
    val state: StateFlow<PackingUiState> = _state.asStateFlow()

    private var loadedAt = 0L
    private var started = false
    private var fetches = Job(scope.coroutineContext[Job])

    init {
        // The cached list is applied only if nothing is shown yet and load() has not started, so a
        // slow disk read never overwrites a spinner or fresher server data.
        scope.launch {
            cache?.read()?.let { cached ->
                if (_state.value.data == null && !started) {
                    _state.value = PackingUiState(loading = false, data = cached)
                }
            }
        }
    }

    fun refresh() {
        // A first load is still in flight; a second request would race it.
        if (started && _state.value.loading) return
        // With nothing to show, this becomes a full load with a spinner instead of a background
        // re-sync.
        if (_state.value.data == null) { load(); return }
        // Open an existing list instantly; re-sync in the background.
        _state.value = _state.value.copy(refreshing = true)
        scope.launch(fetches) {
            try {
                // fresh() runs first, so a failed fetch never reaches this copy and the old list
                // stays.
                val data = fresh()
                _state.value = _state.value.copy(data = data, error = false, refreshing = false)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // A failed background re-sync keeps the current list and raises no error.
                _state.value = _state.value.copy(refreshing = false)
            } catch (e: IOException) {
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    /**
     * loadedAt is 0 until a load succeeds, so this always refreshes before the first success;
     * after that, only once more than 30 000 ms have passed.
     */
    fun refreshIfStale() { if (System.currentTimeMillis() - loadedAt > 30_000L) refresh() }

    /**
     * The cache is written only after a successful fetch, so it never holds a failed or partial
     * result.
     */
    private suspend fun fresh(): PackingData { val data = repository.load(); cache?.write(data); return data }

    fun reset() {
        // Stops fetches still in flight so they cannot restore old data.
        fetches.cancel()
        fetches = Job(scope.coroutineContext[Job])
        scope.launch { cache?.clear() }
        // Clearing started lets the next refresh() do a full load rather than a background
        // re-sync.
        loadedAt = 0L; started = false; _state.value = PackingUiState()
    }

    /** Loads the list. An API or network failure becomes an error state. */
    fun load() {
        started = true
        // Replacing the whole state drops the old list and the personal, sharing and adding flags.
        _state.value = PackingUiState(loading = true)
        scope.launch(fetches) {
            try {
                _state.value = PackingUiState(loading = false, data = fresh())
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                _state.value = PackingUiState(loading = false, error = true)
            } catch (e: IOException) {
                _state.value = PackingUiState(loading = false, error = true)
            }
        }
    }

    /**
     * Chooses whether newly added items are personal. Only writes state, and
     * clears a stale [PackingUiState.actionFailed].
     */
    fun setPersonal(personal: Boolean) {
        _state.value = _state.value.copy(personal = personal, actionFailed = false)
    }

    /** Hides the shared confirmation. */
    fun dismissShared() {
        _state.value = _state.value.copy(shared = false)
    }

    /**
     * "Share my list" — publishes the trip's non-personal packing items so the
     * group can see them. On success it shows the shared confirmation; on
     * failure the retry error row. A busy guard ignores a re-tap mid-flight.
     */
    fun share() {
        val data = _state.value.data ?: return
        val tripId = data.tripId ?: return // share is trip-scoped
        if (_state.value.sharing) return
        _state.value = _state.value.copy(sharing = true, actionFailed = false)
        scope.launch {
            try {
                // Personal items are dropped from the list captured at the tap.
                repository.share(tripId, data.items.filter { !it.personal })
                _state.value = _state.value.copy(shared = true, sharing = false)
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(actionFailed = true, sharing = false)
            } catch (e: IOException) {
                _state.value = _state.value.copy(actionFailed = true, sharing = false)
            }
        }
    }

    /** Flips one item's checked state and puts the server's copy in place; a failure raises the retry row. */
    fun toggle(id: UUID) {
        val data = _state.value.data ?: return
        val item = data.items.firstOrNull { it.id == id } ?: return
        scope.launch {
            try {
                // The new value comes from the item as it was at the tap.
                val updated = repository.update(id, !item.checked)
                // The list is read again after the call, since it may have been reset or edited
                // meanwhile.
                val current = _state.value.data ?: return@launch
                // If the item was removed meanwhile, no entry matches and the list is unchanged.
                val patched = current.items.map { if (it.id == updated.id) updated else it }
                _state.value = _state.value.copy(
                    data = current.copy(items = patched),
                    actionFailed = false,
                )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(actionFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(actionFailed = true)
            }
        }
    }

    /**
     * Tapped-add "+ Add item". Posts the trimmed [title] to the current trip's
     * list, appending the returned row. A blank title or a missing trip id is
     * a no-op. A failure raises [PackingUiState.actionFailed] and a busy
     * [PackingUiState.adding] guard ignores a re-tap mid-flight.
     */
    fun add(title: String) {
        val data = _state.value.data ?: return
        val tripId = data.tripId ?: return
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        if (_state.value.adding) return
        _state.value = _state.value.copy(adding = true, actionFailed = false)
        scope.launch {
            try {
                // The personal flag is read when the request is sent.
                val created: PackingItem = repository.create(tripId, trimmed, _state.value.personal)
                val current = _state.value.data ?: return@launch
                _state.value = _state.value.copy(
                    data = current.copy(items = current.items + created),
                    adding = false,
                )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(adding = false, actionFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(adding = false, actionFailed = true)
            }
        }
    }

    /**
     * Removes the item with [id] from the list once the server confirms the
     * delete; a failure leaves the list untouched and raises the retry row.
     */
    fun delete(id: UUID) {
        val data = _state.value.data ?: return
        // Unknown ids send no request.
        if (data.items.none { it.id == id }) return
        scope.launch {
            try {
                repository.delete(id)
                val current = _state.value.data ?: return@launch
                _state.value = _state.value.copy(
                    data = current.copy(items = current.items.filterNot { it.id == id }),
                    actionFailed = false,
                )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(actionFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(actionFailed = true)
            }
        }
    }
}
