/*
 * Keeps the plan screen's state in one StateFlow and changes it from coroutines launched on the
 * given scope, which call the repository to load, delete, share, create and update items. Each
 * action first sets a busy flag or clears the notice at once. It then launches work that rewrites
 * the item list on success, or sets an error flag or notice on ApiFailure or IOException. Loads
 * and refreshes run under the replaceable fetches job so that reset can cancel them, while the
 * other actions run straight on the scope. An optional cache seeds the first state and is
 * rewritten after each successful fetch.
 */
package com.norbelia.norbelia.ui.plan

import com.norbelia.norbelia.data.api.models.PlanItemCreate
import com.norbelia.norbelia.data.api.models.PlanItemPatch
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.plan.PlanData
import com.norbelia.norbelia.data.plan.PlanRepository
import com.norbelia.norbelia.data.plan.asSchedule
import com.norbelia.norbelia.data.plan.planSummary
import com.norbelia.norbelia.data.plan.scheduleLabel
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlanViewModel(
    private val repository: PlanRepository,
    private val scope: CoroutineScope,
    private val cache: TabCache<PlanData>? = null,
) {
    private val _state = MutableStateFlow(PlanUiState())
    val state: StateFlow<PlanUiState> = _state.asStateFlow()

    /**
     * Time in epoch millis of the last successful load or refresh. Zero means none yet, so
     * refreshIfStale refreshes right after construction or reset.
     */
    private var loadedAt: Long = 0L
    /**
     * Set by load and cleared by reset. It keeps the cache read in init from overwriting a load
     * that began before the read returned.
     */
    private var started = false
    /**
     * A child of the scope's Job, so cancelling it stops only loads and refreshes, not deletes,
     * shares or edits.
     */
    private var fetches = Job(scope.coroutineContext[Job])

    init {
        scope.launch {
            // Returns quietly when there is no cache or the read yields null.
            val cached = cache?.read() ?: return@launch
            // The read is asynchronous, so a load may already have started or finished by now.
            // This check keeps that newer state.
            if (_state.value.data == null && !started) {
                _state.value = PlanUiState(loading = false, data = cached)
            }
        }
    }

    fun refresh() {
        // While a load started by load() is still in flight, refresh does nothing.
        if (started && _state.value.loading) return
        // With nothing on screen yet, a full load with its own loading and error states is used
        // instead of a background refresh.
        if (_state.value.data == null) {
            load()
            return
        }
        _state.value = _state.value.copy(refreshing = true)
        scope.launch(fetches) {
            try {
                val data = fresh()
                _state.value = _state.value.copy(data = data, error = false, refreshing = false)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(refreshing = false)
            } catch (e: IOException) {
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    fun refreshIfStale() {
        // For example, loaded at 10_000 and called at 45_000 gives 35_000 > 30_000, so it
        // refreshes. A gap of exactly 30_000 does not.
        if (System.currentTimeMillis() - loadedAt > 30_000L) refresh()
    }

    /**
     * Every fetched result is written to the cache before it is returned, so a later instance's
     * init can seed from it.
     */
    private suspend fun fresh(): PlanData {
        val data = repository.load()
        cache?.write(data)
        return data
    }

    fun reset() {
        // Stops fetches still in flight so they cannot restore old data.
        fetches.cancel()
        // A new job is needed because a cancelled Job cannot start children, and launches into the
        // old one would never run their bodies.
        fetches = Job(scope.coroutineContext[Job])
        scope.launch { cache?.clear() }
        loadedAt = 0L
        started = false
        _state.value = PlanUiState()
    }

    fun load() {
        started = true
        // The state is replaced whole, so any earlier data, notice or error is dropped while
        // loading.
        _state.value = PlanUiState(loading = true)
        scope.launch(fetches) {
            try {
                val data = fresh()
                _state.value = PlanUiState(loading = false, data = data)
                loadedAt = System.currentTimeMillis()
            } catch (e: ApiFailure) {
                // Data stays null after a failed load, so the next refresh() goes through load()
                // again.
                _state.value = PlanUiState(loading = false, error = true)
            } catch (e: IOException) {
                _state.value = PlanUiState(loading = false, error = true)
            }
        }
    }

    fun delete(id: UUID) {
        // The result is built from this snapshot, not from the state at the time the request
        // returns.
        val data = _state.value.data ?: return
        _state.value = _state.value.copy(notice = null, noticeMessage = null, deletingId = id)
        scope.launch {
            try {
                repository.delete(id)
                _state.value = _state.value.copy(
                    data = data.copy(items = data.items.filter { it.id != id }),
                    deletingId = null,
                )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(
                    notice = PlanNotice.DELETE_FAILED,
                    deletingId = null,
                )
            } catch (e: IOException) {
                _state.value = _state.value.copy(
                    notice = PlanNotice.DELETE_FAILED,
                    deletingId = null,
                )
            }
        }
    }

    fun share() {
        val data = _state.value.data ?: return
        val tripId = data.tripId ?: return
        // An empty list has nothing to share, and the sharing flag blocks a second share while one
        // is running.
        if (data.items.isEmpty() || _state.value.sharing) return
        _state.value = _state.value.copy(notice = null, noticeMessage = null, sharing = true)
        scope.launch {
            try {
                val summary = planSummary(data.items.map { it.asSchedule() })
                repository.share(tripId, summary)
                _state.value = _state.value.copy(notice = PlanNotice.SHARED, sharing = false)
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(notice = PlanNotice.SHARE_FAILED, sharing = false)
            } catch (e: IOException) {
                _state.value = _state.value.copy(notice = PlanNotice.SHARE_FAILED, sharing = false)
            }
        }
    }

    fun add(title: String, dayIndex: Int?, slotStart: Int?, slotEnd: Int?) {
        val data = _state.value.data ?: return
        val tripId = data.tripId ?: return
        // The title is trimmed. A blank title is rejected, and the adding flag blocks a second add
        // while one is in flight.
        val t = title.trim()
        if (t.isEmpty() || _state.value.adding) return
        _state.value = _state.value.copy(notice = null, adding = true, addError = false)
        scope.launch {
            try {
                val item = repository.create(
                    tripId,
                    PlanItemCreate(title = t, dayIndex = dayIndex, slotStart = slotStart, slotEnd = slotEnd),
                )
                val sched = scheduleLabel(item.asSchedule())
                // For example, a created item titled Dinner with label L gives «Dinner» · L. With
                // no label it gives just «Dinner».
                val msg = if (sched == null) "«${item.title}»" else "«${item.title}» · $sched"
                _state.value = _state.value.copy(
                    data = data.copy(items = data.items + item),
                    notice = PlanNotice.ADDED,
                    noticeMessage = msg,
                    adding = false,
                )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(adding = false, addError = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(adding = false, addError = true)
            }
        }
    }

    fun save(
        id: UUID,
        dayIndex: Int,
        slotStart: Int?,
        slotEnd: Int?,
        newTitle: String? = null,
    ) {
        val data = _state.value.data ?: return
        if (_state.value.editing) return
        // The item moves to dayIndex only when both slot bounds are given. If either is null, the
        // patch unschedules it and dayIndex is not sent.
        val patch =
            if (slotStart != null && slotEnd != null) {
                PlanItemPatch(title = newTitle, dayIndex = dayIndex, slotStart = slotStart, slotEnd = slotEnd)
            } else {
                PlanItemPatch(title = newTitle, unschedule = true)
            }
        _state.value = _state.value.copy(notice = null, editing = true, editError = null)
        scope.launch {
            try {
                val item = repository.update(id, patch)
                _state.value =
                    _state.value.copy(
                        data = data.copy(items = data.items.map { if (it.id == item.id) item else it }),
                        editing = false,
                        notice = PlanNotice.UPDATED,
                        noticeMessage = "«${item.title}»",
                    )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(editing = false, editError = PlanEditError.SAVE)
            } catch (e: IOException) {
                _state.value = _state.value.copy(editing = false, editError = PlanEditError.SAVE)
            }
        }
    }

    fun remove(id: UUID) {
        val data = _state.value.data ?: return
        // An id that is not in the list returns without a request. The title is taken now so the
        // notice can still name the item after it is gone.
        val title = data.items.firstOrNull { it.id == id }?.title ?: return
        // remove shares the editing flag with save, so only one of them runs at a time. Its
        // failure goes to editError, not to a notice as in delete.
        if (_state.value.editing) return
        _state.value = _state.value.copy(notice = null, editing = true, editError = null)
        scope.launch {
            try {
                repository.delete(id)
                _state.value =
                    _state.value.copy(
                        data = data.copy(items = data.items.filter { it.id != id }),
                        editing = false,
                        notice = PlanNotice.REMOVED,
                        noticeMessage = "«$title»",
                    )
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(editing = false, editError = PlanEditError.DELETE)
            } catch (e: IOException) {
                _state.value = _state.value.copy(editing = false, editError = PlanEditError.DELETE)
            }
        }
    }

    fun dismissNotice() {
        // Clears only the notice and its message, and leaves busy flags and error fields as they
        // are.
        _state.value = _state.value.copy(notice = null, noticeMessage = null)
    }
}
