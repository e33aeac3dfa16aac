package com.norbelia.norbelia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.cache.Connectivity
import com.norbelia.norbelia.data.cache.DiskCache
import com.norbelia.norbelia.data.chat.ChatData
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.expenses.ExpensesData
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.home.HomeRepository
import com.norbelia.norbelia.data.notifications.NotificationsRepository
import com.norbelia.norbelia.data.packing.PackingData
import com.norbelia.norbelia.data.packing.PackingRepository
import com.norbelia.norbelia.data.plan.PlanData
import com.norbelia.norbelia.data.plan.PlanRepository
import com.norbelia.norbelia.data.polls.PollsData
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.profile.ProfileRepository
import com.norbelia.norbelia.data.profile.ProfileSnapshot
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.data.realtime.reconnects
import com.norbelia.norbelia.data.services.ServicesData
import com.norbelia.norbelia.data.services.ServicesRepository
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.ui.chat.ChatViewModel
import com.norbelia.norbelia.ui.chat.LocalChatViewModel
import com.norbelia.norbelia.ui.chat.MessageAlerts
import com.norbelia.norbelia.ui.chat.localThumbnail
import com.norbelia.norbelia.ui.common.AskForNotifications
import com.norbelia.norbelia.ui.common.LocalOnline
import com.norbelia.norbelia.ui.common.LocalTabRefresh
import com.norbelia.norbelia.ui.common.TabRefresh
import com.norbelia.norbelia.ui.common.rememberMotionEnabled
import com.norbelia.norbelia.ui.expenses.ExpensesViewModel
import com.norbelia.norbelia.ui.expenses.LocalExpensesViewModel
import com.norbelia.norbelia.ui.home.HomeViewModel
import com.norbelia.norbelia.ui.packing.PackingViewModel
import com.norbelia.norbelia.ui.plan.PlanViewModel
import com.norbelia.norbelia.ui.polls.PollsViewModel
import com.norbelia.norbelia.ui.services.ServicesViewModel
import com.norbelia.norbelia.ui.settings.NameSheet
import com.norbelia.norbelia.ui.settings.SettingsViewModel
import com.norbelia.norbelia.ui.shell.LocalTripViewModels
import com.norbelia.norbelia.ui.shell.MainTab
import com.norbelia.norbelia.ui.shell.TripViewModels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val PAGE_EXIT_MS = 140
private const val PAGE_MS = 260
private const val PAGE_SLIDE_DIVISOR = 24
private val OFFLINE_NOTE_GAP = 8.dp

// Builds the signed-in shell: keeps the view models alive, collects their state,
// runs the side effects and provides them to the tab content.
@Composable
internal fun SignedIn(
    appState: AppState,
    home: HomeRepository,
    expenses: ExpensesRepository,
    chat: ChatRepository,
    profile: ProfileRepository,
    notifications: NotificationsRepository,
    realtime: RealtimeClient,
    services: ServicesRepository,
    plan: PlanRepository,
    packing: PackingRepository,
    polls: PollsRepository,
    history: HistoryRepository,
    tripForm: TripFormRepository,
    disk: DiskCache,
    connectivity: Connectivity,
) {
    // The notification prompt is held back while the name sheet is due, so the two prompts never
    // show together.
    val askName by appState.askName.collectAsState()
    if (!askName) {
        AskForNotifications()
    }
    // The realtime connection lives exactly as long as this shell is composed. It connects on
    // entry and disconnects when the shell leaves composition, for example on sign-out.
    DisposableEffect(Unit) {
        realtime.connect()
        onDispose { realtime.disconnect() }
    }
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val tab = MainTab.fromRoute(backStackEntry?.destination?.route)
    // Report the screen name without path arguments or query
    LaunchedEffect(backStackEntry?.destination?.route) {
        // The route is null until the nav graph has a destination. For example, "chat/42?x=1" is
        // reported as "chat".
        backStackEntry?.destination?.route?.let { route ->
            Usage.screen(route.substringBefore('/').substringBefore('?'))
        }
    }
    val homeViewModel = remember { HomeViewModel(home, scope) }
    val settingsViewModel = remember {
        SettingsViewModel(
            profile,
            appState,
            scope,
            homeViewModel::refresh,
            disk.of("profile", ProfileSnapshot.serializer()),
        )
    }
    val homeState by homeViewModel.state.collectAsState()
    val settingsState by settingsViewModel.state.collectAsState()
    // MessageAlerts is built once and keeps this lambda. Reading through updated state makes it
    // see the current tab rather than the tab at creation.
    val onChat by rememberUpdatedState(tab == MainTab.CHAT)
    val somebody = stringResource(R.string.chat_banner_somebody)
    val photo = stringResource(R.string.chat_banner_photo)
    // Created and started once per shell. The banner strings are read here and passed in only at
    // creation.
    val alerts = remember {
        MessageAlerts(chat, realtime, scope, { onChat }, ::isAppInForeground, somebody, photo).also { it.start() }
    }
    val online by connectivity.online.collectAsState()
    val banner by alerts.banner.collectAsState()
    val unread by alerts.unread.collectAsState()
    // Entering the chat tab marks the alerts seen, which clears the unread state.
    LaunchedEffect(tab) {
        if (tab == MainTab.CHAT) {
            alerts.seen()
        }
    }
    val motionEnabled = rememberMotionEnabled()
    // motionEnabled is read only once, when the view model is created. It gives 240 ms with motion
    // on and 0 with motion off.
    val expensesViewModel = remember {
        ExpensesViewModel(
            expenses,
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            if (motionEnabled) 240L else 0L,
            cache = disk.of("expenses", ExpensesData.serializer()),
            onChanged = homeViewModel::refresh,
        )
    }
    // Switching tabs refetches only data that is stale. The chat tab has no stale check here.
    LaunchedEffect(tab) {
        when (tab) {
            MainTab.HOME -> homeViewModel.refreshIfStale()
            MainTab.EXPENSES -> expensesViewModel.refreshIfStale()
            MainTab.ME -> settingsViewModel.refreshIfStale()
            MainTab.CHAT -> Unit
        }
    }
    val tabRefresh = remember {
        TabRefresh(homeViewModel::refresh, expensesViewModel::refresh, settingsViewModel::refresh)
    }
    val appContext = LocalContext.current
    val chatViewModel = remember {
        ChatViewModel(
            chat,
            realtime,
            CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            thumbnail = { media -> localThumbnail(appContext, media.uri, media.isVideo) },
            cache = disk.of("chat", ChatData.serializer()),
            reconnects = realtime.connected.reconnects(),
        )
    }
    // All four trip view models share one scope and each has its own disk cache key.
    val tripViewModels = remember {
        val tripScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        TripViewModels(
            ServicesViewModel(services, tripScope, disk.of("services", ServicesData.serializer())),
            PlanViewModel(plan, tripScope, disk.of("plan", PlanData.serializer())),
            PackingViewModel(packing, tripScope, disk.of("packing", PackingData.serializer())),
            PollsViewModel(polls, tripScope, disk.of("polls", PollsData.serializer())),
        )
    }
    // Any realtime event reloads home and expenses, because either may have changed.
    LaunchedEffect(realtime) {
        realtime.events.collect {
            homeViewModel.refresh()
            expensesViewModel.refresh()
        }
    }
    // Reconnects trigger the same reload, so changes made while disconnected are picked up.
    LaunchedEffect(realtime) {
        realtime.connected.reconnects().collect {
            homeViewModel.refresh()
            expensesViewModel.refresh()
        }
    }
    // Starts false, so the first start does not refresh, and only a return from a stop checks for
    // stale data.
    var stopped by remember { mutableStateOf(false) }
    LifecycleStartEffect(Unit) {
        if (stopped) {
            homeViewModel.refreshIfStale()
            expensesViewModel.refreshIfStale()
        }
        onStopOrDispose { stopped = true }
    }
    // Keyed on the view models, so the callback is assigned once per set rather than on every
    // recomposition. A trip change reloads expenses and chat and clears the per-trip view models.
    remember(homeViewModel, expensesViewModel, chatViewModel, tripViewModels) {
        homeViewModel.onTripChanged = {
            expensesViewModel.load()
            chatViewModel.load()
            tripViewModels.reset()
        }
    }
    CompositionLocalProvider(
        LocalChatViewModel provides chatViewModel,
        LocalExpensesViewModel provides expensesViewModel,
        LocalTripViewModels provides tripViewModels,
        LocalTabRefresh provides tabRefresh,
        LocalOnline provides online,
    ) {
        SignedInContent(
            tab,
            navController,
            scope,
            homeViewModel,
            settingsViewModel,
            expenses,
            chat,
            realtime,
            notifications,
            polls,
            history,
            tripForm,
            unread,
            homeState,
            settingsState,
            online,
            banner,
            alerts,
        )
    }
    // Drawn after the tab content so the sheet sits above it.
    if (askName) {
        NameSheet(
            { name ->
                profile.setUsername(name)
                // Both home and settings show the name, so both reload after it is saved.
                homeViewModel.refresh()
                settingsViewModel.load()
            },
            appState::nameAnswered,
        )
    }
}
