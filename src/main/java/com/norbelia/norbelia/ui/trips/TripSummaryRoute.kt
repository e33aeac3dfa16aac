package com.norbelia.norbelia.ui.trips

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.norbelia.norbelia.data.history.TripSummaryRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The trip-summary destination: owns the view-model for a trip, loads it, and routes the
 *  back / Expenses / reopen actions. The Expenses button enters the trip (marking it open) first. */
@Composable
fun TripSummaryRoute(
    repository: TripSummaryRepository,
    tripId: UUID,
    onBack: () -> Unit,
    onOpenExpenses: () -> Unit,
    onReopened: () -> Unit,
) {
    // Keyed on tripId, so switching trips builds a fresh scope and view-model, which reloads.
    // SupervisorJob keeps one failed launch from cancelling the others.
    val scope = remember(tripId) { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    val viewModel = remember(tripId) { TripSummaryViewModel(repository, tripId, scope) }
    DisposableEffect(scope) {
        onDispose { scope.cancel() }
    }
    val state by viewModel.state.collectAsState()
    // The Expenses and reopen callbacks navigate, so this scope runs on the main thread.
    TripSummaryScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::load,
        onOpenExpenses = { viewModel.openExpenses(onOpenExpenses) },
        onReopen = { viewModel.reopen(onReopened) },
    )
}
