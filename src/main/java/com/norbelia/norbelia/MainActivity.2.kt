package com.norbelia.norbelia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.data.history.HistoryRepository
import com.norbelia.norbelia.data.notifications.NotificationsRepository
import com.norbelia.norbelia.data.polls.PollsRepository
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.data.trips.TripFormRepository
import com.norbelia.norbelia.ui.chat.MessageAlerts
import com.norbelia.norbelia.ui.common.MessageBannerBar
import com.norbelia.norbelia.ui.common.OfflineNote
import com.norbelia.norbelia.ui.expenses.ExpensesViewModel
import com.norbelia.norbelia.ui.home.HomeViewModel
import com.norbelia.norbelia.ui.settings.SettingsViewModel
import com.norbelia.norbelia.ui.shell.MainTab

private val OFFLINE_NOTE_GAP = 8.dp

@Composable
private fun SignedIn(
    tab: MainTab,
    controller: NavHostController,
    homeViewModel: HomeViewModel,
    expensesViewModel: ExpensesViewModel,
    settingsViewModel: SettingsViewModel,
    expensesRepository: ExpensesRepository,
    chatRepository: ChatRepository,
    realtimeClient: RealtimeClient,
    notifications: NotificationsRepository,
    polls: PollsRepository,
    history: HistoryRepository,
    tripFormRepository: TripFormRepository,
    messageAlerts: MessageAlerts,
) {
    val scope = rememberCoroutineScope()
    val homeState by homeViewModel.uiState.collectAsStateWithLifecycle()
    val settingsState by settingsViewModel.uiState.collectAsStateWithLifecycle()
    val online by realtimeClient.connected.collectAsStateWithLifecycle()
    val banner by messageAlerts.banner.collectAsStateWithLifecycle()
    val chromeVisible by homeViewModel.chromeVisible.collectAsStateWithLifecycle()

    // The first start only marks the shell as started; every later start refreshes stale data.
    var started by remember { mutableStateOf(false) }
    // The effect runs on every ON_START. `started` is remembered outside it, so it survives
    // stop/start cycles. If either view model key changes, the effect restarts with `started`
    // already true and refreshes at once.
    LifecycleStartEffect(homeViewModel, expensesViewModel) {
        if (started) {
            homeViewModel.refreshIfStale()
            expensesViewModel.refreshIfStale()
        }
        // Set after the check so the very first start skips the refresh.
        started = true
        // Nothing needs undoing on stop, but the block must end with onStopOrDispose.
        onStopOrDispose { }
    }

    Box(Modifier.fillMaxSize()) {
        TripChrome(
            chromeVisible,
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
        val navigationInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The bottom offset stacks a fixed 86.dp, the navigation bar inset and the gap. For
        // example, a 24.dp inset gives 86 + 24 + 8 = 118.dp above the bottom edge.
        OfflineNote(
            !online && !imeVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 86.dp + navigationInset + OFFLINE_NOTE_GAP),
        )

        // Pinned to the top of the content area. Only mounted while it carries a message.
        banner?.let {
            // Keyed so the same lambda instance survives recomposition while messageAlerts and
            // controller stay the same. It marks the alert seen before switching to the chat tab.
            val openChat = remember(messageAlerts, controller) {
                {
                    messageAlerts.seen()
                    openTab(controller, MainTab.CHAT)
                }
            }
            // Remembered so a new bound reference isn't created on every recomposition.
            val dismiss = remember(messageAlerts) { messageAlerts::seen }
            MessageBannerBar(
                banner = it,
                onOpen = openChat,
                onDismiss = dismiss,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}
