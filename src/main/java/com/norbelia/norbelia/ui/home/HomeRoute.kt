/*
 * Renders the home tab inside pull-to-refresh and layers three overlays on it, each driven by a
 * remembered state variable: a trip create/edit form, a quick-action sheet for the current trip,
 * and a feature tour dialog. HomeScreen's actions are copied with replacements, so its new, edit,
 * expense, poll and members buttons set these states instead of acting directly. Closing or saving
 * an overlay clears its state, and a trip save also calls onRetry to reload home data.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.ui.common.LocalTabRefresh
import com.norbelia.norbelia.ui.common.PullRefresh
import com.norbelia.norbelia.ui.onboarding.FeatureTour
import com.norbelia.norbelia.ui.onboarding.OnboardingPrefs
import com.norbelia.norbelia.ui.services.TripTool
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.trips.TripFormSheet
import com.norbelia.norbelia.ui.trips.TripFormViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Stateful home tab. Hoists the target of the trip-create/edit bottom sheet, the quick-action
 * sheet shown over the current trip, and the first-trip feature tour.
 */
@Composable
fun HomeRoute(
    state: HomeUiState,
    onRetry: () -> Unit,
    onBell: () -> Unit,
    onSeeAllTrips: () -> Unit,
    repository: TripFormRepository,
    expenses: ExpensesRepository,
    polls: PollsRepository,
    actions: HomeActions,
) {
    // Non-null = trip form is open; a null trip inside means create, otherwise edit.
    var tripFormTarget by remember { mutableStateOf<TripFormTarget?>(null) }
    // The quick-action sheet, distinct from the create/edit sheet above.
    var homeSheet by remember { mutableStateOf<HomeSheet?>(null) }
    val context = LocalContext.current
    // Remembered so recompositions reuse one prefs instance built from the context read just
    // above.
    val prefs = remember { OnboardingPrefs(context) }
    var showTour by remember { mutableStateOf(false) }
    // Also true while data is null, so a first trip created before data loads can still raise the
    // tour. The value is fixed at the composition that built the save callback.
    val noActiveTrips = state.data?.activeTrips.isNullOrEmpty()

    PullRefresh(
        refreshing = state.refreshing,
        onRefresh = LocalTabRefresh.current.home,
    ) {
        HomeScreen(
            state = state,
            onRetry = onRetry,
            actions = actions.copy(
                onBell = onBell,
                onSeeAllTrips = onSeeAllTrips,
                onNewTrip = { tripFormTarget = TripFormTarget(null) },
                onEditTrip = { tripFormTarget = TripFormTarget(it) },
                onNewExpense = { homeSheet = HomeSheet.Expense },
                onNewPoll = { homeSheet = HomeSheet.Poll },
                onMembers = { homeSheet = HomeSheet.Members },
            ),
        )
    }

    // The quick-action sheet only shows while there is a current trip to act on.
    val sheetData = state.data?.takeIf { homeSheet != null && it.currentTrip != null }
    // Open only when a sheet is chosen and the current trip exists, which makes the checkNotNull
    // below always succeed.
    if (sheetData != null) {
        HomeSheets(
            data = sheetData,
            sheet = checkNotNull(homeSheet),
            expenses = expenses,
            polls = polls,
            tripForm = repository,
            onClose = { homeSheet = null },
            onSaved = { target ->
                homeSheet = null
                when (target) {
                    // Saving an expense or poll opens the matching screen. Saving members only
                    // reloads the home data.
                    HomeSheet.Expense -> actions.onOpenExpenses()
                    HomeSheet.Poll -> actions.onOpenTool(TripTool.POLLS)
                    HomeSheet.Members -> onRetry()
                }
            },
        )
    }

    // The form stays composed as long as a target is set. It leaves composition, cancelling its
    // scope, when save or close clears the target.
    tripFormTarget?.let { target ->
        TripFormHost(
            target = target,
            repository = repository,
            onSaved = {
                // Show the feature tour once, after the user creates their very first trip.
                val wasNewFirstTrip = target.trip == null && noActiveTrips && !prefs.tourSeen()
                if (wasNewFirstTrip) showTour = true
                tripFormTarget = null
                onRetry()
            },
            onClose = { tripFormTarget = null },
        )
    }

    // Both dismissing and finishing mark the tour seen. That makes tourSeen true, so a later
    // first-trip save cannot show it again.
    if (showTour) {
        // Turning off the platform width and window-decor fitting lets the tour fill the whole
        // window, including behind system bars.
        Dialog(
            onDismissRequest = {
                prefs.markTourSeen()
                showTour = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            HamsafarTheme(false) {
                FeatureTour(onDone = {
                    prefs.markTourSeen()
                    showTour = false
                })
            }
        }
    }
}

/**
 * The bottom-sheet host for TripFormSheet. Owns its own [TripFormViewModel] and CoroutineScope.
 */
@Composable
private fun TripFormHost(
    target: TripFormTarget,
    repository: TripFormRepository,
    onSaved: () -> Unit,
    onClose: () -> Unit,
) {
    // The SupervisorJob keeps one failed child, such as a failed invite, from cancelling sibling
    // work like a pending save. Remember keeps this one scope for the host's lifetime.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    DisposableEffect(scope) {
        // Cancels in-flight save or invite work once the sheet leaves composition.
        onDispose { scope.cancel() }
    }
    // Created once per host, sharing the scope above, so its work ends when the sheet closes.
    val viewModel = remember { TripFormViewModel(repository, scope) }
    val formState by viewModel.state.collectAsState()

    TripFormSheet(
        editing = target.trip,
        state = formState,
        onSave = { draft -> viewModel.save(draft, editing = target.trip, onSaved = onSaved) },
        onInvite = { target.trip?.let { trip -> viewModel.createInvite(trip) } },
        onClose = onClose,
    )
}
