package com.norbelia.norbelia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.ui.common.LocalTabRefresh
import com.norbelia.norbelia.ui.common.PullRefresh
import com.norbelia.norbelia.ui.history.HistoryRoute
import com.norbelia.norbelia.ui.home.HomeActions
import com.norbelia.norbelia.ui.home.HomeRoute
import com.norbelia.norbelia.ui.home.HomeUiState
import com.norbelia.norbelia.ui.settings.SettingsUiState
import com.norbelia.norbelia.ui.settings.SettingsViewModel
import com.norbelia.norbelia.ui.shell.MainTab
import com.norbelia.norbelia.ui.trips.TripSummaryRoute
import java.util.UUID

// Switches to a top-level tab, saving and restoring the state of the tab being left.
private fun openTab(navController: NavHostController, target: MainTab) {
    navController.navigate(target.route) {
        // Popping up to the start destination keeps the back stack from growing with each tab
        // switch, so Back from any tab returns to the start tab; saveState keeps the popped tab's
        // screens.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        // Reselecting the tab already on top does not push a second copy of it.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Navigation graph of the app shell: the tab routes plus the history and trip summary screens.
 */
@Composable
private fun AppTabs(
    controller: NavHostController,
    state: HomeUiState,
    actions: HomeActions,
    onHomeRetry: () -> Unit,
    expenses: ExpensesRepository,
    polls: PollsRepository,
    chat: ChatRepository,
    history: HistoryRepository,
    tripForm: TripFormRepository,
    settingsState: SettingsUiState,
    settingsVm: SettingsViewModel,
    onBell: () -> Unit,
) {
    NavHost(navController = controller, startDestination = MainTab.HOME.route) {
        composable(MainTab.HOME.route) {
            HomeRoute(
                state,
                onHomeRetry,
                onBell,
                remember(controller) { { controller.navigate("history") } },
                tripForm,
                expenses,
                polls,
                actions,
            )
        }
        composable("history") {
            HistoryRoute(
                history,
                onBell,
                remember(onHomeRetry) { { onHomeRetry() } },
                remember(controller) { { id: UUID -> controller.navigate(MainTab.tripRoute(id)) } },
            )
        }
        // The key read below must match the {id} placeholder in this route.
        composable("trip/{id}") { entry ->
            // An id that is missing or not a valid UUID shows nothing.
            val id = entry.arguments?.getString("id")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            if (id != null) {
                // Throws IllegalStateException if history.summary is null, so a summary must be
                // set before navigating here.
                val summary = checkNotNull(history.summary)
                // Keyed on controller so the callback stays the same object across recompositions.
                val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
                val onOpenExpenses: () -> Unit = remember(controller) { { openTab(controller, MainTab.EXPENSES) } }
                val onDone: () -> Unit = remember(onHomeRetry, controller) {
                    {
                        // Refresh runs before the tab switch, so the home screen is shown with the
                        // reload already started.
                        onHomeRetry()
                        openTab(controller, MainTab.HOME)
                    }
                }
                TripSummaryRoute(summary, id, onBack, onOpenExpenses, onDone)
            }
        }
        composable(MainTab.EXPENSES.route) {
            ExpensesTab(onBell, controller)
        }
        composable(MainTab.CHAT.route) {
            ChatTab(chat, onBell, controller)
        }
        composable(MainTab.ME.route) {
            PullRefresh(settingsState.refreshing, LocalTabRefresh.current.settings) {
                SettingsTab(settingsState, settingsVm, onBell)
            }
        }
    }
}
