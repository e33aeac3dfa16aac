/*
 * Runs the trip form's save and invite requests and publishes their progress and outcome as one
 * immutable state flow. Each request sets its in-flight flag before launching on the supplied
 * scope, so a repeat call while one is pending returns at once. The coroutine then clears the flag
 * and records either success or a failure flag. Only ApiFailure and IOException are caught, so
 * other exceptions reach the scope.
 */
package com.norbelia.norbelia.ui.trips

import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.trips.TripFormRepository
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TripFormViewModel(
    private val repository: TripFormRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(TripFormUiState())
    val state: StateFlow<TripFormUiState> = _state.asStateFlow()

    /** Creates or updates the trip; calls [onSaved] on success and flags [TripFormUiState.saveFailed] on failure. */
    internal fun save(draft: TripDraft, editing: Trip?, onSaved: () -> Unit) {
        // A second tap while a save is running does nothing, so the same draft is never submitted
        // twice.
        if (_state.value.saving) return
        // Clears any earlier failure so the form stops showing it once a retry begins.
        _state.value = _state.value.copy(saving = true, saveFailed = false)
        scope.launch {
            try {
                if (editing == null) {
                    // A draft that cannot become a request counts as a failed save, and no
                    // repository call is made.
                    val request = draft.toCreate() ?: run {
                        _state.value = _state.value.copy(saving = false, saveFailed = true)
                        return@launch
                    }
                    repository.create(request)
                } else {
                    // simplifyDebts comes from the trip being edited.
                    val request = draft.toPatch(editing.simplifyDebts) ?: run {
                        _state.value = _state.value.copy(saving = false, saveFailed = true)
                        return@launch
                    }
                    repository.update(editing.id, request)
                }
                // The saving flag is cleared before onSaved runs, so the callback sees an idle
                // form.
                _state.value = _state.value.copy(saving = false)
                onSaved()
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(saving = false, saveFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(saving = false, saveFailed = true)
            }
        }
    }

    /** Creates a shareable join link for [trip]. */
    fun createInvite(trip: Trip) {
        if (_state.value.inviting) return
        _state.value = _state.value.copy(inviting = true, inviteFailed = false)
        scope.launch {
            try {
                val invite = repository.invite(trip.id)
                // A failed retry later sets inviteFailed but keeps any invite already stored here.
                _state.value = _state.value.copy(inviting = false, invite = invite)
            } catch (e: ApiFailure) {
                _state.value = _state.value.copy(inviting = false, inviteFailed = true)
            } catch (e: IOException) {
                _state.value = _state.value.copy(inviting = false, inviteFailed = true)
            }
        }
    }
}
