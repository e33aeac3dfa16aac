package com.norbelia.norbelia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.notifications.NotificationsRepository
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.domain.LinkTarget
import com.norbelia.norbelia.domain.linkFor
import com.norbelia.norbelia.ui.home.HomeUiState
import com.norbelia.norbelia.ui.home.HomeViewModel
import com.norbelia.norbelia.ui.services.TripTool
import com.norbelia.norbelia.ui.settings.SettingsUiState
import com.norbelia.norbelia.ui.settings.SettingsViewModel
import com.norbelia.norbelia.ui.shell.LocalDeepLinkInbox
import com.norbelia.norbelia.ui.shell.LocalTripViewModels
import com.norbelia.norbelia.ui.shell.MainShell
import com.norbelia.norbelia.ui.shell.MainTab
import kotlinx.coroutines.CoroutineScope

/**
 * The trip home: the shell with its tabs and panels, plus the services and
 * notifications sheets. Keeps the open sheets and the open trip tool as local
 * state and routes pending deep links.
 */
@Composable
private fun TripChrome(
    chatUnread: Boolean,
    tab: MainTab,
    navController: NavHostController,
    scope: CoroutineScope,
    homeState: HomeUiState,
    homeViewModel: HomeViewModel,
    onHomeRetry: () -> Unit,
    settingsState: SettingsUiState,
    settingsViewModel: SettingsViewModel,
    expenses: ExpensesRepository,
    chat: ChatRepository,
    realtime: RealtimeClient,
    notifications: NotificationsRepository,
    polls: PollsRepository,
    history: HistoryRepository,
    tripForm: TripFormRepository,
) {
    var notificationsOpen by remember { mutableStateOf(false) }
    var servicesOpen by remember { mutableStateOf(false) }
    // Refresh the services view model whenever the services sheet opens.
    val models = LocalTripViewModels.current
    // Closing the sheet also relaunches this effect, but only the open transition refreshes. With
    // no view models provided, nothing is refreshed.
    LaunchedEffect(servicesOpen) { if (servicesOpen) models?.services?.refresh() }
    // The trip tool currently open on top of the tabs, if any.
    var openTool by remember { mutableStateOf<TripTool?>(null) }
    // Refresh the opened tool's view model if its data is stale.
    LaunchedEffect(openTool) {
        // Closing a tool relaunches this effect with null, which refreshes nothing.
        when (openTool) {
            TripTool.PLAN -> models?.plan?.refreshIfStale()
            TripTool.PACKING -> models?.packing?.refreshIfStale()
            TripTool.POLLS -> models?.polls?.refreshIfStale()
            null -> Unit
        }
    }
    val deepLinks = LocalDeepLinkInbox.current
    // Route a pending deep link: clear it, close the sheets and open its target.
    val pendingDeepLink = deepLinks?.pending
    LaunchedEffect(pendingDeepLink) {
        // Also returns when there is no inbox, since pending is then null.
        val link = pendingDeepLink ?: return@LaunchedEffect
        // Clearing the inbox first changes the effect's key, so it relaunches with null and
        // returns early instead of routing the same link twice.
        deepLinks?.pending = null
        notificationsOpen = false
        servicesOpen = false
        // Every target first drops any open tool, so a tab link is not hidden behind it. Polls has
        // no tab and opens as a tool over the current tab.
        val openTarget = {
            openTool = null
            when (link.target) {
                LinkTarget.HOME -> openTab(navController, MainTab.HOME)
                LinkTarget.EXPENSES -> openTab(navController, MainTab.EXPENSES)
                LinkTarget.CHAT -> openTab(navController, MainTab.CHAT)
                LinkTarget.POLLS -> {
                    openTool = TripTool.POLLS
                }
            }
        }
        // A link with a trip id first opens that trip, then its target.
        val tripId = link.tripId
        if (tripId != null) {
            // The target is passed as a callback rather than run here, so it runs only when this
            // call invokes it.
            homeViewModel.openTripExpenses(tripId, openTarget)
        } else {
            openTarget()
        }
    }
    val actions = homeActionsFor(homeViewModel, navController, onTool = { openTool = it })
    MainShell(
        activeTab = tab,
        onSelectTab = {
            openTool = null
            openTab(navController, it)
        },
        onOpenTools = { servicesOpen = true },
        chatUnread = chatUnread,
    ) {
        PanelHost(
            navController = navController,
            homeState = homeState,
            homeActions = actions,
            onHomeRetry = onHomeRetry,
            onOpenNotifications = { notificationsOpen = true },
            settingsState = settingsState,
            settingsViewModel = settingsViewModel,
            expenses = expenses,
            chat = chat,
            realtime = realtime,
            polls = polls,
            history = history,
            tripForm = tripForm,
            openTool = openTool,
            onCloseTool = { openTool = null },
        )
    }
    AppSheets(
        notificationsOpen = notificationsOpen,
        servicesOpen = servicesOpen,
        notifications = notifications,
        scope = scope,
        onDismissNotifications = { notificationsOpen = false },
        onDismissServices = { servicesOpen = false },
        onOpenHistory = { servicesOpen = false; openTool = it },
        onExport = {
            servicesOpen = false
            openTool = null
            navController.navigate(Routes.EXPORT)
        },
        onOpenNotification = { n ->
            if (deepLinks != null) {
                // A tapped notification is not routed here; it is posted to the inbox so the
                // effect above closes both sheets and opens the target. Without an inbox the tap
                // does nothing.
                deepLinks.pending = linkFor(n.kind.value, n.tripId?.toString())
            }
        },
    )
}
