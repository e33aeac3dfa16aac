/*
 * Displays one of three sheets chosen by `sheet` for the current trip, and wires each sheet's
 * action to a repository call through submitSheet. HomeSheets owns two remembered flags, busy and
 * failed, which it passes down to the sheet on screen. submitSheet sets busy, clears failed, and
 * launches the suspend call in the composition's coroutine scope. On success it clears busy and
 * then calls onSaved with the sheet kind.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.home.HomeData
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.ui.expenses.NewExpenseSheet
import com.norbelia.norbelia.ui.polls.CreatePollSheet
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Host for the three Home quick-action sheets: Add expense, Create poll and the
 * Members list. Each writes through its repository, reports success via [onSaved],
 * and leaves the sheet open with a failure flag on error. Requires a current trip.
 */
@Composable
fun HomeSheets(
    data: HomeData,
    sheet: HomeSheet,
    expenses: ExpensesRepository,
    polls: PollsRepository,
    tripForm: TripFormRepository,
    onClose: () -> Unit,
    onSaved: (HomeSheet) -> Unit,
) {
    // Throws IllegalStateException when currentTrip is null, so callers must only show these
    // sheets while a trip is selected.
    val trip = checkNotNull(data.currentTrip)
    // A trip with no entry in membersByTrip gets an empty member list instead of null.
    val members = data.membersByTrip[trip.id].orEmpty()
    val scope = rememberCoroutineScope()
    // Declared outside the `when`, so all three branches share these flags, and they survive
    // recomposition and sheet switches while this composable stays composed.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }

    when (sheet) {
        HomeSheet.Expense -> NewExpenseSheet(
            members = members,
            currentUserId = data.userId,
            saving = busy.value,
            saveFailed = failed.value,
            onSubmit = { body -> submitSheet(scope, busy, failed, onSaved, HomeSheet.Expense) { expenses.create(trip.id, body) } },
            onClose = onClose,
        )
        HomeSheet.Poll -> CreatePollSheet(
            creating = busy.value,
            failed = failed.value,
            onSubmit = { body -> submitSheet(scope, busy, failed, onSaved, HomeSheet.Poll) { polls.create(trip.id, body) } },
            onClose = onClose,
        )
        // Only a trip whose role equals owner gets isOwner true.
        HomeSheet.Members -> MembersSheet(
            members = members,
            currentUserId = data.userId,
            isOwner = trip.role == Trip.Role.owner,
            failed = failed.value,
            removing = busy.value,
            onRemove = { member ->
                submitSheet(scope, busy, failed, onSaved, HomeSheet.Members) {
                    tripForm.removeMember(trip.id, member.userId)
                }
            },
            onClose = onClose,
        )
    }
}

/** Runs [call] in [scope], toggling [busy]; sets [failed] on API or network errors. */
private fun submitSheet(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    onSaved: (HomeSheet) -> Unit,
    target: HomeSheet,
    call: suspend () -> Unit,
) {
    // Both flags are set before launching, so the sheet shows progress at once and a retry hides
    // the previous error.
    busy.value = true
    failed.value = false
    scope.launch {
        try {
            call()
            // Busy is cleared before onSaved runs, so the sheet no longer reports saving when the
            // caller reacts.
            busy.value = false
            onSaved(target)
        } catch (e: ApiFailure) {
            busy.value = false
            failed.value = true // sheet stays open
        } catch (e: IOException) {
            busy.value = false
            failed.value = true
        }
    }
}
