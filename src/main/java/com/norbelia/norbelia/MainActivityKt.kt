/*
 * Builds the app's Compose UI for the signed-in shell, the sign-in screen and the invite join
 * flow. SignedIn creates one coroutine scope and every view model once with remember. It turns
 * realtime events, reconnects and lifecycle restarts into refreshes, then passes the models down
 * through composition locals and parameters to SignedInContent, TripChrome, PanelHost and AppTabs.
 * TripChrome holds the open sheets and the open trip tool, and it turns pending deep links and
 * notification taps into a tab switch or a tool page. Tab switches go through openTab so each tab
 * keeps its back stack, and each scope made here is cancelled when its composable leaves
 * composition.
 */
package com.norbelia.norbelia

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.api.models.Notification
import com.norbelia.norbelia.data.auth.AuthRepository
import com.norbelia.norbelia.data.cache.Connectivity
import com.norbelia.norbelia.data.cache.DiskCache
import com.norbelia.norbelia.data.chat.ChatData
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.expenses.ExpensesData
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.home.HomeRepository
import com.norbelia.norbelia.data.join.JoinRepository
import com.norbelia.norbelia.data.join.PendingJoin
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
import com.norbelia.norbelia.domain.LinkTarget
import com.norbelia.norbelia.domain.linkFor
import com.norbelia.norbelia.ui.chat.ChatRoute
import com.norbelia.norbelia.ui.chat.ChatViewModel
import com.norbelia.norbelia.ui.chat.LocalChatViewModel
import com.norbelia.norbelia.ui.chat.MessageAlerts
import com.norbelia.norbelia.ui.chat.MessageBanner
import com.norbelia.norbelia.ui.chat.localThumbnail
import com.norbelia.norbelia.ui.common.AskForNotifications
import com.norbelia.norbelia.ui.common.LocalOnline
import com.norbelia.norbelia.ui.common.LocalTabRefresh
import com.norbelia.norbelia.ui.common.MessageBannerBar
import com.norbelia.norbelia.ui.common.OfflineNote
import com.norbelia.norbelia.ui.common.PullRefresh
import com.norbelia.norbelia.ui.common.TabRefresh
import com.norbelia.norbelia.ui.common.rememberMotionEnabled
import com.norbelia.norbelia.ui.expenses.ExpensesRoute
import com.norbelia.norbelia.ui.expenses.ExpensesViewModel
import com.norbelia.norbelia.ui.expenses.LEAVE_MS
import com.norbelia.norbelia.ui.expenses.LocalExpensesViewModel
import com.norbelia.norbelia.ui.history.HistoryRoute
import com.norbelia.norbelia.ui.home.HomeActions
import com.norbelia.norbelia.ui.home.HomeRoute
import com.norbelia.norbelia.ui.home.HomeUiState
import com.norbelia.norbelia.ui.home.HomeViewModel
import com.norbelia.norbelia.ui.join.JoinScreen
import com.norbelia.norbelia.ui.join.JoinViewModel
import com.norbelia.norbelia.ui.login.LoginScreen
import com.norbelia.norbelia.ui.login.LoginTab
import com.norbelia.norbelia.ui.login.LoginViewModel
import com.norbelia.norbelia.ui.notifications.NotificationsSheet
import com.norbelia.norbelia.ui.notifications.NotificationsViewModel
import com.norbelia.norbelia.ui.packing.PackingRoute
import com.norbelia.norbelia.ui.packing.PackingViewModel
import com.norbelia.norbelia.ui.plan.PlanRoute
import com.norbelia.norbelia.ui.plan.PlanViewModel
import com.norbelia.norbelia.ui.polls.PollsRoute
import com.norbelia.norbelia.ui.polls.PollsViewModel
import com.norbelia.norbelia.ui.services.ServicesRoute
import com.norbelia.norbelia.ui.services.ServicesViewModel
import com.norbelia.norbelia.ui.services.TripTool
import com.norbelia.norbelia.ui.settings.NameSheet
import com.norbelia.norbelia.ui.settings.SettingsScreen
import com.norbelia.norbelia.ui.settings.SettingsUiState
import com.norbelia.norbelia.ui.settings.SettingsViewModel
import com.norbelia.norbelia.ui.shell.LocalDeepLinkInbox
import com.norbelia.norbelia.ui.shell.LocalTripViewModels
import com.norbelia.norbelia.ui.shell.MainShell
import com.norbelia.norbelia.ui.shell.MainTab
import com.norbelia.norbelia.ui.shell.TripViewModels
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.trips.TripSummaryRoute
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Length in milliseconds of the fade-out when a trip tool page closes. It is shorter than the
 * PAGE_MS fade and slide used when a page opens.
 */
private const val PAGE_EXIT_MS = 140
private const val PAGE_MS = 260
/**
 * The slide offset is the page width divided by this value. For example, a 1080 px wide page
 * starts 45 px to the right of its final position.
 */
private const val PAGE_SLIDE_DIVISOR = 24
/**
 * Added on top of the 86 dp bottom offset and the navigation bar inset when placing the offline
 * note.
 */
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
    // While askName is true, NameSheet is composed at the end of SignedIn and the notification
    // prompt is left out, so the two never show together.
    val askName by appState.askName.collectAsState()
    if (!askName) {
        AskForNotifications()
    }
    // Keyed on Unit, so the realtime connection opens once each time SignedIn enters composition
    // and closes when it leaves.
    DisposableEffect(Unit) {
        realtime.connect()
        onDispose { realtime.disconnect() }
    }
    // The SupervisorJob keeps one failed child from cancelling its siblings. The child scopes
    // below take this Job as their parent, so cancelling it on dispose also stops the expenses,
    // chat and trip view models.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    DisposableEffect(scope) {
        onDispose { scope.cancel() }
    }
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Recomputed on every back stack change, so the selected tab follows the current route,
    // including routes pushed with navigate.
    val tab = MainTab.fromRoute(backStackEntry?.destination?.route)
    // Report the screen name without path arguments or query
    LaunchedEffect(backStackEntry?.destination?.route) {
        // The destination route is the registered pattern, not the filled-in path, so the trip
        // summary's "trip/{id}" is reported as "trip".
        backStackEntry?.destination?.route?.let { route ->
            Usage.screen(route.substringBefore('/').substringBefore('?'))
        }
    }
    // Created once and run on the shared Default-dispatcher scope. Its refresh is handed to the
    // settings and expenses view models and to TabRefresh as a callback.
    val homeViewModel = remember { HomeViewModel(home, scope) }
    // Saving a profile change can refresh home through homeViewModel::refresh. Its snapshot is
    // cached on disk under the "profile" key.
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
    // rememberUpdatedState lets the lambda given to the long-lived MessageAlerts read the current
    // tab, rather than the tab captured when it was first remembered.
    val onChat by rememberUpdatedState(tab == MainTab.CHAT)
    // Both strings are resolved here because stringResource can only be called from a composable.
    // MessageAlerts receives them as plain strings.
    val somebody = stringResource(R.string.chat_banner_somebody)
    val photo = stringResource(R.string.chat_banner_photo)
    val alerts = remember {
        // start() runs inside remember, so alerts are started only on the first composition, not
        // on each recomposition.
        MessageAlerts(chat, realtime, scope, { onChat }, ::isAppInForeground, somebody, photo).also { it.start() }
    }
    val online by connectivity.online.collectAsState()
    val banner by alerts.banner.collectAsState()
    val unread by alerts.unread.collectAsState()
    // Entering the chat tab marks the alerts as seen. The effect reruns only when the tab value
    // changes.
    LaunchedEffect(tab) {
        if (tab == MainTab.CHAT) {
            alerts.seen()
        }
    }
    // The motion setting is read once when the expenses view model is built: LEAVE_MS with motion
    // on, 0 with it off.
    val motionEnabled = rememberMotionEnabled()
    // The expenses view model runs on a Main.immediate child of the shared scope. Its onChanged
    // callback refreshes home after expense changes.
    val expensesViewModel = remember {
        ExpensesViewModel(
            expenses,
            CoroutineScope(SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main.immediate),
            if (motionEnabled) LEAVE_MS else 0L,
            cache = disk.of("expenses", ExpensesData.serializer()),
            onChanged = homeViewModel::refresh,
        )
    }
    // Each switch to a tab asks that tab's view model to refresh if stale. Chat has no entry here.
    LaunchedEffect(tab) {
        when (tab) {
            MainTab.HOME -> homeViewModel.refreshIfStale()
            MainTab.EXPENSES -> expensesViewModel.refreshIfStale()
            MainTab.ME -> settingsViewModel.refreshIfStale()
            MainTab.CHAT -> Unit
        }
    }
    // Provided through LocalTabRefresh. The ME route's PullRefresh uses its settings entry, and
    // the other tabs can use the home and expenses entries.
    val tabRefresh = remember {
        TabRefresh(homeViewModel::refresh, expensesViewModel::refresh, settingsViewModel::refresh)
    }
    // Captured during composition so the thumbnail lambda can use it later, outside composition.
    val appContext = LocalContext.current
    // Chat gets its own reconnects flow from realtime.connected and its own child scope, so it
    // reacts to reconnects separately from the home and expenses refresh below.
    val chatViewModel = remember {
        ChatViewModel(
            chat,
            realtime,
            CoroutineScope(SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main.immediate),
            thumbnail = { media -> localThumbnail(appContext, media.uri, media.isVideo) },
            cache = disk.of("chat", ChatData.serializer()),
            reconnects = realtime.connected.reconnects(),
        )
    }
    val tripViewModels = remember {
        // The four trip view models share this one child scope, so they are cancelled together
        // with the parent scope.
        val tripScope = CoroutineScope(SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main.immediate)
        TripViewModels(
            ServicesViewModel(services, tripScope, disk.of("services", ServicesData.serializer())),
            PlanViewModel(plan, tripScope, disk.of("plan", PlanData.serializer())),
            PackingViewModel(packing, tripScope, disk.of("packing", PackingData.serializer())),
            PollsViewModel(polls, tripScope, disk.of("polls", PollsData.serializer())),
        )
    }
    // Only an "expense.changed" event reloads home and expenses, both of which show expenses.
    LaunchedEffect(realtime) {
        // The collection runs until SignedIn leaves composition or the realtime key changes.
        // Events of any other type are ignored.
        realtime.events.collect { event ->
            if (event.type == "expense.changed") {
                homeViewModel.refresh()
                expensesViewModel.refresh()
            }
        }
    }
    LaunchedEffect(realtime) {
        // Each reconnect reloads home and expenses, because expense events may have been missed
        // while disconnected.
        realtime.connected.reconnects().collect {
            homeViewModel.refresh()
            expensesViewModel.refresh()
        }
    }
    // Remembered so the flag survives recomposition. On the first start it is still false, so the
    // newly built view models are not refreshed twice.
    var stopped by remember { mutableStateOf(false) }
    // After any stop (app backgrounded), the next start refreshes home and expenses if their data
    // is stale.
    LifecycleStartEffect(Unit) {
        if (stopped) {
            homeViewModel.refreshIfStale()
            expensesViewModel.refreshIfStale()
        }
        onStopOrDispose { stopped = true }
    }
    // remember is used here to assign the callback once per set of view models. A trip change then
    // reloads expenses and chat and resets all trip tool models.
    remember(homeViewModel, expensesViewModel, chatViewModel, tripViewModels) {
        homeViewModel.onTripChanged = {
            expensesViewModel.load()
            chatViewModel.load()
            tripViewModels.reset()
        }
    }
    // online is provided as a plain Boolean, so readers of LocalOnline recompose when connectivity
    // flips.
    CompositionLocalProvider(
        LocalChatViewModel provides chatViewModel,
        LocalExpensesViewModel provides expensesViewModel,
        LocalTripViewModels provides tripViewModels,
        LocalTabRefresh provides tabRefresh,
        LocalOnline provides online,
    ) {
        // SignedInContent receives the collected states as values, so each change in home,
        // settings, unread or banner state recomposes it.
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
    // NameSheet is composed after the content, so it draws over it. Saving a name refreshes home
    // and reloads settings so both show the new name.
    if (askName) {
        NameSheet(
            { name ->
                profile.setUsername(name)
                homeViewModel.refresh()
                settingsViewModel.load()
            },
            appState::nameAnswered,
        )
    }
}

// The signed-in screen under the shell's state: the trip chrome with the offline note and the
// new-message banner over it.
@Composable
private fun SignedInContent(
    tab: MainTab,
    controller: NavHostController,
    scope: CoroutineScope,
    homeViewModel: HomeViewModel,
    settingsViewModel: SettingsViewModel,
    expensesRepository: ExpensesRepository,
    chatRepository: ChatRepository,
    realtimeClient: RealtimeClient,
    notifications: NotificationsRepository,
    polls: PollsRepository,
    history: HistoryRepository,
    tripFormRepository: TripFormRepository,
    unread: Boolean,
    homeState: HomeUiState,
    settingsState: SettingsUiState,
    online: Boolean,
    banner: MessageBanner?,
    messageAlerts: MessageAlerts,
) {
    // The Box stacks its children, so the offline note and the banner draw over the trip chrome.
    Box(Modifier.fillMaxSize()) {
        TripChrome(
            unread,
            tab,
            controller,
            scope,
            homeState,
            homeViewModel,
            homeViewModel::refresh,
            settingsState,
            settingsViewModel,
            expensesRepository,
            chatRepository,
            realtimeClient,
            notifications,
            polls,
            history,
            tripFormRepository,
        )

        // The offline note stays hidden while the keyboard is showing.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // For example, with a 24 dp navigation bar the note sits 86 + 24 + 8 = 118 dp above the
        // bottom edge.
        val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The note is visible only when offline and the keyboard is hidden.
        OfflineNote(
            !online && !imeVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 86.dp + navigationInset + OFFLINE_NOTE_GAP),
        )

        // Pinned to the top of the content area. Only mounted while it carries a message.
        banner?.let {
            // Marks the alerts as seen before switching to chat. The remember keys keep the same
            // lambda instance across recompositions.
            val openChat = remember(messageAlerts, controller) {
                {
                    messageAlerts.seen()
                    openTab(controller, MainTab.CHAT)
                }
            }
            // The bound reference is remembered per MessageAlerts, so MessageBannerBar gets a
            // stable callback.
            val dismiss = remember(messageAlerts) { messageAlerts::dismiss }
            MessageBannerBar(
                banner = it,
                onOpen = openChat,
                onDismiss = dismiss,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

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
    // Both flags use plain remember, so they reset to closed whenever TripChrome leaves
    // composition.
    var notificationsOpen by remember { mutableStateOf(false) }
    var servicesOpen by remember { mutableStateOf(false) }
    // Refresh the services view model whenever the services sheet opens.
    val models = LocalTripViewModels.current
    // models is null when no TripViewModels is provided. In that case opening the sheet does
    // nothing.
    LaunchedEffect(servicesOpen) { if (servicesOpen) models?.services?.refresh() }
    // The trip tool currently open on top of the tabs, if any.
    var openTool by remember { mutableStateOf<TripTool?>(null) }
    // Refresh the opened tool's view model if its data is stale.
    LaunchedEffect(openTool) {
        // Runs each time openTool changes. Closing a tool (null) triggers no refresh.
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
    // The effect is keyed on the pending link, so each new link runs it once. Clearing pending can
    // run it again with null, and the early return handles that run.
    LaunchedEffect(pendingDeepLink) {
        val link = pendingDeepLink ?: return@LaunchedEffect
        // The link is cleared before routing, so a later recomposition does not route the same
        // link again.
        deepLinks?.pending = null
        notificationsOpen = false
        servicesOpen = false
        // Every target first closes any open tool. POLLS opens the polls tool over the current tab
        // without switching tabs.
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
            // openTarget is passed to openTripExpenses as the step to run once the trip is opened,
            // so the target opens in that trip.
            homeViewModel.openTripExpenses(tripId, openTarget)
        } else {
            openTarget()
        }
    }
    // The actions are rebuilt on each recomposition of TripChrome. They close over openTool
    // through the setter lambda.
    val actions = homeActionsFor(homeViewModel, navController, openTool = { openTool = it })
    // Picking a tab always drops the open tool first, so the new tab is not hidden under a tool
    // page.
    MainShell(
        selected = tab,
        onSelect = {
            openTool = null
            openTab(navController, it)
        },
        onServices = { servicesOpen = true },
        chatUnread = chatUnread,
    ) {
        // PanelHost gets openTool as a value and closes it only through onCloseTool, so this
        // composable stays the owner of the tool state.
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
    // Composed after MainShell, so the sheets draw over the shell and any tool page.
    AppSheets(
        notificationsOpen = notificationsOpen,
        servicesOpen = servicesOpen,
        notifications = notifications,
        scope = scope,
        onDismissNotifications = { notificationsOpen = false },
        onDismissServices = { servicesOpen = false },
        onOpenHistory = { servicesOpen = false; openTool = it },
        onGoHome = {
            servicesOpen = false
            openTool = null
            openTab(navController, MainTab.HOME)
        },
        onExport = {
            servicesOpen = false
            openTool = null
            navController.navigate(Routes.EXPORT)
        },
        onOpenNotification = { n ->
            if (deepLinks != null) {
                // Tapping a notification only sets the pending link. The LaunchedEffect above then
                // closes the sheets and routes it. A notification without a trip id gives a null
                // tripId string.
                deepLinks.pending = linkFor(n.kind.value, n.tripId?.toString())
            }
        },
    )
}

/** Sign in: the [LoginScreen], wired to a [LoginViewModel] on [auth]. */
@Composable
fun SignedOut(
    auth: AuthRepository,
    profile: ProfileRepository,
    appState: AppState,
    pending: PendingJoin,
    startOnSignUp: Boolean,
) {
    // This scope is separate from the signed-in one and is cancelled when the sign-in screen
    // leaves composition.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    DisposableEffect(scope) {
        onDispose { scope.cancel() }
    }
    // Sign-in success and a request for a name go back to appState, and a chosen username is saved
    // through profile.setUsername.
    val loginViewModel = remember {
        LoginViewModel(
            auth,
            scope,
            { appState.onSignedIn() },
            profile::setUsername,
            { appState.askForName() },
            if (startOnSignUp) LoginTab.SIGN_UP else LoginTab.SIGN_IN,
        )
    }
    // A pending join or an explicit request to create an account opens on the sign-up tab.
    LaunchedEffect(Unit) {
        // Runs once after the model is built, so a pending join that wants sign-up switches to
        // that tab even when startOnSignUp is false.
        if (pending.wantsSignUp() || startOnSignUp) loginViewModel.onTabSelected(LoginTab.SIGN_UP)
    }

    val login by loginViewModel.state.collectAsState()
    // Report each tab to the model as it comes on screen.
    val loginTab = login.tab
    // Runs on the first composition too, so the starting tab is reported.
    LaunchedEffect(loginTab) { loginViewModel.shown() }

    val darkMode by appState.darkMode.collectAsState()
    // A null dark mode setting is shown as light. The toggle then writes an explicit value: from
    // null it sets dark mode on.
    val isDarkTheme = darkMode ?: false
    LoginScreen(
        state = login,
        onPhoneChanged = loginViewModel::onPhoneChanged,
        onTabSelected = loginViewModel::onTabSelected,
        onSendCode = loginViewModel::requestCode,
        onToggleTheme = { appState.setDarkMode(!isDarkTheme) },
        onCodeChanged = loginViewModel::onCodeChanged,
        onVerify = loginViewModel::verifyCode,
        onResend = loginViewModel::resendCode,
        onEditPhone = loginViewModel::editPhone,
        onGoogleToken = loginViewModel::signInWithGoogle,
        onGoogleFailed = loginViewModel::googleFailed,
    )
}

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
    onOpenTrip = { trip -> navController.navigate(MainTab.tripRoute(trip.id)) },
    onOpenExpenses = {
        openTool(null)
        openTab(navController, MainTab.EXPENSES)
    },
    onOpenTripExpenses = { tripId ->
        homeViewModel.openTripExpenses(tripId) {
            // The tool is closed before the tab switch, so the expenses tab is not left under a
            // tool page.
            openTool(null)
            openTab(navController, MainTab.EXPENSES)
        }
    },
    onOpenTripTool = { tripId, tool ->
        homeViewModel.openTripExpenses(tripId) {
            // The tool opens over whichever tab is current, without any tab switch.
            openTool(tool)
        }
    },
    onOpenTool = { tool -> openTool(tool) },
    onFinishCelebration = homeViewModel::finishCelebration,
    onPickTrip = homeViewModel::pickTrip,
    onOpenPlan = { openTool(TripTool.PLAN) },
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
    // Keyed on the token: a new token builds a new scope, and the DisposableEffect below cancels
    // the old one.
    val scope = remember(token) {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
    DisposableEffect(scope) {
        onDispose { scope.cancel() }
    }
    // Rebuilt when the sign-in state or the token changes.
    val viewModel = remember(signedIn, token) {
        // This model is built on the token-keyed scope, so a sign-in change builds a new model but
        // keeps the existing scope.
        JoinViewModel(
            repository = repository,
            token = token,
            scope = scope,
        )
    }
    val state by viewModel.state.collectAsState()
    // Sign-up and sign-in save the token with a flag (true for sign-up) before closing, so the
    // join can resume after authentication. SignedOut reads it through pending.wantsSignUp().
    JoinScreen(
        state = state,
        onSignUp = { pending.save(token, true); onClose() },
        onSignIn = { pending.save(token, false); onClose() },
        onOpenTrip = { viewModel.openTrip(it, onClose) },
        onClose = onClose,
        onRetry = viewModel::load,
        onJoin = viewModel::join,
    )
}

// Switches to a top-level tab, saving and restoring the state of the tab being left.
private fun openTab(navController: NavHostController, target: MainTab) {
    // For example, from home → history → trip/{id}, openTab(EXPENSES) pops back to home and saves
    // that stack. A later openTab(HOME) restores history and the trip summary on top.
    navController.navigate(target.route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        // launchSingleTop stops a second copy of the tab from being pushed when it is already on
        // top.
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
    // History and the trip summary have no tab of their own, so they sit on the home tab's back
    // stack and are saved and restored with it.
    NavHost(navController = controller, startDestination = MainTab.HOME.route) {
        composable(MainTab.HOME.route) {
            // The history callback is remembered per controller, so HomeRoute gets a stable
            // lambda.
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
            // The retry lambda wraps onHomeRetry, so HistoryRoute's retry reloads home. Picking a
            // trip pushes its summary route.
            HistoryRoute(
                history,
                onBell,
                remember(onHomeRetry) { { onHomeRetry() } },
                remember(controller) { { id: UUID -> controller.navigate(MainTab.tripRoute(id)) } },
            )
        }
        composable("trip/{id}") { entry ->
            // An id that is missing or not a valid UUID shows nothing.
            val id = entry.arguments?.getString("id")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            if (id != null) {
                // This route expects history.summary to be set before it is opened. checkNotNull
                // throws IllegalStateException when it is null.
                val summary = checkNotNull(history.summary)
                val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
                // This switches tabs rather than pushing, so the summary is saved with the home
                // stack and comes back when home is reopened.
                val onOpenExpenses: () -> Unit = remember(controller) { { openTab(controller, MainTab.EXPENSES) } }
                val onDone: () -> Unit = remember(onHomeRetry, controller) {
                    {
                        // Refresh runs before going back, so the home screen is shown with the
                        // reload already started. Home is under this route (home, history,
                        // trip); a tab switch to home would restore the summary on top of it.
                        onHomeRetry()
                        controller.popBackStack(MainTab.HOME.route, inclusive = false)
                    }
                }
                // Receives the parsed UUID, never the raw string, so a malformed id never reaches
                // the summary screen.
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
            // The spinner follows settingsState.refreshing, and a pull calls the settings refresh
            // held in TabRefresh.
            PullRefresh(settingsState.refreshing, LocalTabRefresh.current.settings) {
                SettingsTab(settingsState, settingsVm, onBell)
            }
        }
    }
}

/**
 * The tab content with the open trip tool, if any, as a page over it. Back or close on a tool
 * drops it, and so does a tab switch.
 */
@Composable
private fun PanelHost(
    navController: NavHostController,
    homeState: HomeUiState,
    homeActions: HomeActions,
    onHomeRetry: () -> Unit,
    onOpenNotifications: () -> Unit,
    settingsState: SettingsUiState,
    settingsViewModel: SettingsViewModel,
    expenses: ExpensesRepository,
    chat: ChatRepository,
    realtime: RealtimeClient,
    polls: PollsRepository,
    history: HistoryRepository,
    tripForm: TripFormRepository,
    openTool: TripTool?,
    onCloseTool: () -> Unit,
) {
    // AppTabs stays composed under any open tool, so the tab's state and scroll are kept while the
    // tool page covers it.
    Box(Modifier.fillMaxSize()) {
        AppTabs(
            navController,
            homeState,
            homeActions,
            onHomeRetry,
            expenses,
            polls,
            chat,
            history,
            tripForm,
            settingsState,
            settingsViewModel,
            onOpenNotifications,
        )
        // A tool page slides in by a 24th of its width while it fades in.
        AnimatedContent(
            targetState = openTool,
            transitionSpec = {
                (fadeIn(tween(PAGE_MS)) + slideInHorizontally(tween(PAGE_MS)) { it / PAGE_SLIDE_DIVISOR }) togetherWith
                    fadeOut(tween(PAGE_EXIT_MS))
            },
            label = "trip_tool",
        ) { tool ->
            if (tool != null) {
                // Going home from a tool closes the tool first, then switches to the home tab.
                val onGoHome = remember(navController, onCloseTool) {
                    {
                        onCloseTool()
                        openTab(navController, MainTab.HOME)
                    }
                }
                // The opaque theme background hides the tab content underneath while the tool page
                // is shown.
                Box(Modifier.fillMaxSize().background(HamsafarTheme.colors.bg)) {
                    // Only polls takes the realtime client. Plan and packing get the same close,
                    // bell and home callbacks.
                    when (tool) {
                        TripTool.PLAN -> PlanRoute(onCloseTool, onOpenNotifications, onGoHome)
                        TripTool.PACKING -> PackingRoute(onCloseTool, onOpenNotifications, onGoHome)
                        TripTool.POLLS -> PollsRoute(realtime, onCloseTool, onOpenNotifications, onGoHome)
                    }
                }
            }
        }
    }
}

/**
 * The sheets over the shell: the notifications list, with a fresh view model (and so a fresh
 * load) each time it opens, and the trip tools.
 */
@Composable
private fun AppSheets(
    notificationsOpen: Boolean,
    servicesOpen: Boolean,
    notifications: NotificationsRepository,
    scope: CoroutineScope,
    onDismissNotifications: () -> Unit,
    onDismissServices: () -> Unit,
    onOpenHistory: (TripTool) -> Unit,
    onGoHome: () -> Unit,
    // No sheet offers an export yet, so nothing calls this.
    onExport: () -> Unit,
    onOpenNotification: (Notification) -> Unit,
) {
    if (notificationsOpen) {
        // remember sits inside the if, so closing the sheet drops the model and the next opening
        // builds a new one on the shared scope.
        val viewModel = remember { NotificationsViewModel(notifications, scope) }
        val state by viewModel.state.collectAsState()
        NotificationsSheet(
            state = state,
            onClose = onDismissNotifications,
            onMarkAllRead = viewModel::markAllRead,
            onRetry = viewModel::load,
            onOpen = onOpenNotification,
        )
    }
    if (servicesOpen) {
        // Picking a history entry passes its TripTool to onOpenHistory, which TripChrome uses to
        // close this sheet and open that tool.
        ServicesRoute(onClose = onDismissServices, onGoHome = onGoHome, onOpen = onOpenHistory)
    }
}

/** Routes outside the tabs that the sheets open. No screen is registered for EXPORT yet. */
private object Routes {
    const val EXPORT = "export"
}

/**
 * Expenses tab with a home shortcut remembered per controller, so ExpensesRoute gets a stable
 * callback.
 */
@Composable
private fun ExpensesTab(onBell: () -> Unit, controller: NavHostController) {
    val onGoHome = remember(controller) { { openTab(controller, MainTab.HOME) } }
    ExpensesRoute(onBell, onGoHome)
}

/**
 * Chat tab with the same remembered home shortcut as the expenses tab.
 */
@Composable
private fun ChatTab(chat: ChatRepository, onBell: () -> Unit, controller: NavHostController) {
    val onGoHome = remember(controller) { { openTab(controller, MainTab.HOME) } }
    ChatRoute(chat, onBell, onGoHome)
}

/**
 * Passes the settings view model's methods to SettingsScreen as bound references in positional
 * order, so the order must match SettingsScreen's parameters.
 */
@Composable
private fun SettingsTab(state: SettingsUiState, vm: SettingsViewModel, onBell: () -> Unit) {
    SettingsScreen(
        state,
        vm::onUsernameChanged,
        vm::saveUsername,
        vm::setDarkMode,
        vm::signOut,
        vm::load,
        onBell,
        vm::pickAvatar,
        vm::removeAvatar,
    )
}

// True while any activity of the app is started.
private fun isAppInForeground(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
