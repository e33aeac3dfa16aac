/*
 * Exposes a services screen state as a StateFlow: load shows a loading state and then data or an
 * error, refresh keeps current data visible while fetching, and reset cancels fetches and clears
 * the cache. Successful fetches go through fresh, which also writes the optional cache, and the
 * init block seeds state from that cache only if nothing has loaded. Fetches run under a child Job
 * so reset can cancel them without cancelling the scope.
 */
package com.norbelia.norbelia.ui.services

import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.services.ServicesData
import com.norbelia.norbelia.data.services.ServicesRepository
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ServicesViewModel(
    private val repository: ServicesRepository,
    private val scope: CoroutineScope,
    private val cache: TabCache<ServicesData>? = null,
) {
    private val _state = MutableStateFlow(ServicesUiState())
    val state: StateFlow<ServicesUiState> = _state.asStateFlow()

    init {
        scope.launch {
            val data = cache?.read()
            // The cached value is applied only while no load has started and no data is shown, so
            // a late cache read cannot overwrite a load already under way.
            if (data != null && _state.value.data == null && !started) {
                _state.value = ServicesUiState(loading = false, data = data)
            }
        }
    }

    private var started = false
    private var loadedAt = 0L
    /**
     * A child of the scope's Job, so cancelling it stops only the fetches launched with it.
     */
    private var fetches = Job(scope.coroutineContext[Job])

    /**
     * Re-fetches the data without wiping what is already on screen.
     */
    fun refresh() {
        // Skips while a full load is in flight.
        if (started && _state.value.loading) return
        // Nothing shown yet: do a full load instead.
        if (_state.value.data == null) {
            load()
            return
        }
        _state.value = _state.value.copy(refreshing = true)
        scope.launch(fetches) {
            try {
                val data = fresh()
                _state.value = ServicesUiState(loading = false, data = data)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // A failed refresh keeps the old data and only clears the refreshing flag.
                _state.value = _state.value.copy(refreshing = false)
            } catch (e: IOException) {
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    /**
     * Writes each result to the cache before returning it, so a later init can show it at once.
     */
    private suspend fun fresh(): ServicesData {
        val data = repository.load()
        cache?.write(data)
        return data
    }

    /** Clears the cache and resets the state. */
    fun reset() {
        // Stops fetches still in flight so they cannot restore old data.
        fetches.cancel()
        // A cancelled Job cannot host new coroutines, so it is replaced before any later load.
        fetches = Job(scope.coroutineContext[Job])
        scope.launch { cache?.clear() }
        started = false
        loadedAt = 0L
        _state.value = ServicesUiState()
    }

    fun load() {
        started = true
        _state.value = ServicesUiState(loading = true)
        scope.launch(fetches) {
            try {
                val data = fresh()
                _state.value = ServicesUiState(loading = false, data = data)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // An error state drops any data shown before.
                _state.value = ServicesUiState(loading = false, error = true)
            } catch (e: IOException) {
                _state.value = ServicesUiState(loading = false, error = true)
            }
        }
    }
}
