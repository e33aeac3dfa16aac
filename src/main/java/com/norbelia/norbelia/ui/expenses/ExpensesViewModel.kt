package com.norbelia.norbelia.ui.expenses

import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.expenses.ExpensesData
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** How long an outgoing row takes to leave, in milliseconds. */
const val LEAVE_MS = 240L

/** How long an undo window stays open, in milliseconds. */
const val UNDO_MS = 10_000L

// Owns the expense/settlement state; the view renders [state] and only
// triggers intents.
internal class ExpensesViewModel(
    private val repository: ExpensesRepository,
    private val scope: CoroutineScope,
    private val leaveMs: Long = LEAVE_MS,
    internal val undoMs: Long = UNDO_MS,
    private val cache: TabCache<ExpensesData>? = null,
    // Run after any mutation so dependent screens can reload.
    internal val onChanged: () -> Unit = {},
) {
    internal val _state = MutableStateFlow(ExpensesUiState())
    val state: StateFlow<ExpensesUiState> = _state.asStateFlow()
    private var loadedAt = 0L

    init { start() }

    // Loads from the server; the cache is rewritten only on a successful load.
    internal suspend fun fresh(): ExpensesData =
        repository.load().also { cache?.write(it) }

    private fun start() {
        scope.launch {
            val hit = cache?.read()
            // A load that finished first wins; the cached copy is shown only while there is
            // nothing on screen, with the spinner on until the server answers.
            if (hit != null && _state.value.data == null) {
                _state.value = ExpensesUiState(loading = false, data = hit, refreshing = true)
            }
            // With a cache hit, a failed fetch keeps the cached view instead of replacing it with
            // an error screen.
            fetch(keepSaved = hit != null) { fresh() }
        }
    }

    // Reload in place once there is data: keep the current view and show only
    // a spinner. With no data yet it falls back to a full load.
    fun refresh() {
        // A full load is already running; a refresh would race it.
        if (_state.value.loading) return
        if (_state.value.data == null) {
            load()
            return
        }
        _state.value = _state.value.copy(refreshing = true)
        scope.launch {
            try {
                val d = fresh()
                loadedAt = System.currentTimeMillis()
                _state.value = _state.value.copy(loading = false, data = d, error = null, refreshing = false)
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(refreshing = false) // keep the view
            } catch (_: IOException) {
                _state.value = _state.value.copy(refreshing = false)
            }
        }
    }

    // Refreshes when the last successful load is older than 30 seconds.
    fun refreshIfStale() {
        // `loadedAt` starts at 0, so the first call always refreshes; a load at t is refreshed by
        // a call after t + 30 s.
        if (System.currentTimeMillis() - loadedAt > 30_000L) refresh()
    }

    // Full load showing the shimmer.
    fun load() {
        _state.value = ExpensesUiState(loading = true)
        scope.launch {
            // A cleared cache means a failed load leaves no stale copy behind for the next start.
            cache?.clear() // drop the cached copy before reloading
            fetch(keepSaved = false) { fresh() }
        }
    }

    // Outside the settlement flow: no `leaving` exit, no undo, no `settling`
    // disable -- it recomputes, isn't an event.
    fun setSimplify(next: Boolean) {
        // Without loaded data there is no trip to change, so this is a no-op.
        val tripId = _state.value.data?.tripId ?: return
        scope.launch {
            try {
                repository.setSimplify(tripId, next)
                val d = fresh()
                _state.value = ExpensesUiState(loading = false, data = d)
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(simplifyFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(simplifyFailed = true)
            }
        }
    }

    fun addExpense(body: ExpenseCreate, onSaved: () -> Unit) {
        val tripId = _state.value.data?.tripId ?: return
        change(onSaved) { repository.create(tripId, body) }
    }

    fun saveExpense(id: UUID, body: ExpenseCreate, onSaved: () -> Unit) =
        change(onSaved) { repository.update(id, body) }

    private fun change(onSaved: () -> Unit, call: suspend () -> Unit) {
        _state.value = _state.value.copy(saving = true, saveFailed = false)
        scope.launch {
            try {
                call()
                // Dependents are told as soon as the server accepts the change, even if the
                // refetch below fails.
                onChanged()
                val d = try { fresh() } catch (_: ApiFailure) { null } catch (_: IOException) { null }
                // Replacing the whole state also drops `saving`, `saveFailed` and any undo or
                // deleted banner; a failed refetch keeps the current data and ends the save.
                _state.value = if (d != null) ExpensesUiState(loading = false, data = d)
                else _state.value.copy(saving = false, saveFailed = false)
                onSaved()
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(saving = false, saveFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(saving = false, saveFailed = true)
            }
        }
    }

    // Removal waits for the server (no optimistic removal). The row then
    // leaves by an in-place filter, and one quiet refetch brings the rest of
    // the data up to date.
    fun deleteExpense(id: UUID, onSaved: () -> Unit) {
        _state.value = _state.value.copy(saving = true, saveFailed = false)
        scope.launch {
            try {
                repository.delete(id)
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(saving = false, saveFailed = true); return@launch
            } catch (_: IOException) {
                _state.value = _state.value.copy(saving = false, saveFailed = true); return@launch
            }
            // The row leaves from the current data at once; with no data loaded this stays null.
            _state.value = _state.value.copy(
                data = _state.value.data?.let { d -> d.copy(expenses = d.expenses.filter { it.id != id }) },
                saving = false, deleted = id, restoreFailed = false,
            )
            onSaved()
            onChanged()
            // Cancelling the previous timer stops an older delete from clearing a newer banner
            // early.
            deletedJob?.cancel()
            // Clears the banner only if it still shows this id, so a later delete's banner
            // survives.
            deletedJob = scope.launch { delay(undoMs); if (_state.value.deleted == id) _state.value = _state.value.copy(deleted = null) }
            reloadQuietly()
        }
    }

    // Undo targets exactly the id the banner carries, so delete-A-then-delete-B
    // can never restore the wrong row.
    fun undoDelete() {
        val id = _state.value.deleted ?: return
        deletedJob?.cancel()
        // The banner is cleared before the server call, so a second tap returns early above.
        _state.value = _state.value.copy(deleted = null, restoreFailed = false)
        scope.launch {
            try {
                repository.restore(id)
                onChanged()
                reloadQuietly()
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(restoreFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(restoreFailed = true)
            }
        }
    }

    // A failed background refresh keeps the current view untouched.
    private suspend fun reloadQuietly() {
        try {
            val d = fresh()
            loadedAt = System.currentTimeMillis()
            // Only `data` changes, so banners and flags shown meanwhile stay as they are.
            _state.value = _state.value.copy(data = d)
        } catch (_: ApiFailure) {
        } catch (_: IOException) {
        }
    }

    // No leaving exit, no undo banner.
    fun undoPayment(paymentId: UUID) {
        scope.launch {
            try {
                repository.undoPayment(paymentId)
                onChanged()
                // `settleFailed` is reset only when both the undo and the refetch succeed.
                val d = fresh()
                _state.value = _state.value.copy(data = d, settleFailed = false)
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(settleFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(settleFailed = true)
            }
        }
    }

    private var undoJob: Job? = null
    private var deletedJob: Job? = null

    // Timing is owned here, not by the view: exit-the-row, then refetch, then
    // the undo banner. A failed create never marks a debt settled — the row
    // leaves only once the server confirms, and otherwise just re-enables.
    fun settle(debt: Debt) {
        val s = _state.value
        val tripId = s.data?.tripId ?: return
        // One settlement at a time: a second tap while a call is in flight or a row is still
        // leaving is ignored.
        if (s.settling || s.leaving != null) return
        _state.value = s.copy(settling = true, settleFailed = false)
        scope.launch {
            try {
                val payment = repository.settle(tripId, debt)
                onChanged()
                // `leaving` is set only after the server confirms, so the view animates the exit
                // for `leaveMs` before the refetch drops the row; 0 skips the wait.
                _state.value = _state.value.copy(settling = false, leaving = debt)
                if (leaveMs > 0) delay(leaveMs)
                val d = try { fresh() } catch (_: ApiFailure) { null } catch (_: IOException) { null }
                // The undo banner appears once the refetch is done; a failed refetch keeps the
                // current data without the settled debt.
                val data = d ?: _state.value.data?.let { it.copy(debts = it.debts - debt) }
                _state.value = _state.value.copy(data = data, leaving = null, undo = payment.id)
                undoJob?.cancel()
                // The banner clears itself after `undoMs`, e.g. 10 000 ms; a newer settle cancels
                // this timer first.
                undoJob = scope.launch { delay(undoMs); _state.value = _state.value.copy(undo = null) }
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(settling = false, leaving = null, settleFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(settling = false, leaving = null, settleFailed = true)
            }
        }
    }

    // A failed undo is flagged through `settleFailed`.
    fun undoSettle() {
        val id = _state.value.undo ?: return
        undoJob?.cancel()
        _state.value = _state.value.copy(undo = null, settleFailed = false)
        scope.launch {
            try {
                repository.undoPayment(id)
                onChanged()
                val d = fresh()
                _state.value = _state.value.copy(data = d)
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(settleFailed = true)
            } catch (_: IOException) {
                _state.value = _state.value.copy(settleFailed = true)
            }
        }
    }

    fun resetSave() { _state.value = _state.value.copy(saving = false, saveFailed = false) }

    // Classify server vs network here, and on a refresh keep the data rather
    // than replacing a usable view with an error.
    private suspend fun fetch(keepSaved: Boolean, block: suspend () -> ExpensesData) {
        try {
            // `block()` runs before the state is built, so `loadedAt` moves only on success.
            _state.value = ExpensesUiState(loading = false, data = block())
            loadedAt = System.currentTimeMillis()
        } catch (_: ApiFailure) {
            _state.value = failed(keepSaved, ExpensesError.SERVER)
        } catch (_: IOException) {
            _state.value = failed(keepSaved, ExpensesError.NETWORK)
        }
    }

    // Keeping saved data just stops the spinner and sets no error.
    private fun failed(keepSaved: Boolean, error: ExpensesError): ExpensesUiState =
        if (keepSaved) _state.value.copy(refreshing = false)
        else ExpensesUiState(loading = false, error = error)
}
