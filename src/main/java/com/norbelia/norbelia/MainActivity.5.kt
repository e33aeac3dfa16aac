package com.norbelia.norbelia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.norbelia.norbelia.data.join.JoinRepository
import com.norbelia.norbelia.data.join.PendingJoin
import com.norbelia.norbelia.ui.home.HomeActions
import com.norbelia.norbelia.ui.home.HomeViewModel
import com.norbelia.norbelia.ui.join.JoinScreen
import com.norbelia.norbelia.ui.join.JoinViewModel
import com.norbelia.norbelia.ui.services.TripTool
import com.norbelia.norbelia.ui.shell.MainTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Wires the Home actions that cross screen boundaries. Picking a trip from the
 * magazine goes through openTripExpenses first, then opens the expenses tab or
 * the chosen tool.
 */
private fun homeActionsFor(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    openTool: (TripTool?) -> Unit,
): HomeActions = HomeActions(
    onActiveTripChange = { trip -> navController.navigate(MainTab.tripRoute(trip.id)) },
    onMagazineClick = {
        openTool(null)
        openTab(navController, MainTab.EXPENSES)
    },
    onMagazineSelectTrip = { tripId ->
        homeViewModel.openTripExpenses(tripId) {
            // Clear any open tool first so the expenses tab is shown rather than a tool over it.
            openTool(null)
            openTab(navController, MainTab.EXPENSES)
        }
    },
    onMagazineToolSelect = { tripId, tool ->
        homeViewModel.openTripExpenses(tripId) {
            // Passed as the callback, so the tool opens only when openTripExpenses invokes it,
            // after the trip is chosen.
            openTool(tool)
        }
    },
    onToolSelect = { tool -> openTool(tool) },
    onRadarAcknowledged = homeViewModel::finishCelebration,
    onTripModalAccept = homeViewModel::pickTrip,
    onTripModalCreatePlan = { openTool(TripTool.PLAN) },
)

/**
 * Hosts the join flow for an invite token with its own view model. Creating an
 * account or signing in saves the pending join before closing the host.
 */
@Composable
fun JoinHost(
    repository: JoinRepository,
    token: String,
    signedIn: Boolean,
    pending: PendingJoin,
    onClose: () -> Unit,
) {
    // Keyed on the token alone, so a sign-in change rebuilds the view model but keeps this scope
    // and the work already started in it.
    val scope = remember(token) {
        // SupervisorJob keeps one failed child from cancelling the rest.
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
    // Rebuilt when the sign-in state or the token changes.
    val viewModel = remember(signedIn, token) {
        // Each new instance shares the scope above.
        JoinViewModel(
            repository = repository,
            token = token,
            scope = scope,
        )
    }
    val state by viewModel.state.collectAsState()
    JoinScreen(
        state = state,
        onCreateAccount = { pending.save(token, true); onClose() },
        onSignIn = { pending.save(token, false); onClose() },
        onAcceptInvite = { viewModel.openTrip(it, onClose) },
        onDismiss = onClose,
        onRetry = viewModel::load,
        onJoin = viewModel::join,
    )
}
