/*
 * Creates a history view model on a coroutine scope tied to this composition, turns its state flow
 * into Compose state, and sends the screen's retry and reopen events to the model and open events
 * to the caller.
 */
package com.norbelia.norbelia.ui.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.norbelia.norbelia.data.history.HistoryRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Wires [HistoryViewModel] to [HistoryScreen]. */
@Composable
fun HistoryRoute(
    repository: HistoryRepository,
    onBell: () -> Unit,
    onReopened: () -> Unit,
    onOpenTrip: (UUID) -> Unit = {},
) {
    // Remembered so recomposition keeps one scope, and SupervisorJob stops one failed launch from
    // cancelling the others.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    // Cancels the model's launched work once the route leaves composition.
    DisposableEffect(scope) { onDispose { scope.cancel() } }
    val vm = remember { HistoryViewModel(repository, scope) }
    val state by vm.state.collectAsState()
    HistoryScreen(
        state = state,
        onRetry = vm::load,
        onBell = onBell,
        onReopen = { id -> vm.reopen(id, onReopened) },
        onOpen = onOpenTrip,
    )
}
