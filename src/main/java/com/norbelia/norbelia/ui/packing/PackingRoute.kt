/*
 * State flows down from the packing view model into the screen, and each user action goes back up
 * as a view-model method reference; the swipe indicator reflects the same state object.
 */
package com.norbelia.norbelia.ui.packing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.norbelia.norbelia.ui.common.PullRefresh
import com.norbelia.norbelia.ui.shell.LocalTripViewModels

/** Route — shell provider 에서 packing 뷰모델을 꺼내 `collectAsState`, `PullRefresh` 로 감싼 화면에 배선.
 * 뷰모델이 아직 없으면 아무것도 그리지 않음.
 */
@Composable
fun PackingRoute(
    onClose: () -> Unit,
    onBell: () -> Unit,
    onGoHome: () -> Unit,
) {
    val models = LocalTripViewModels.current ?: return
    // Either missing provider or missing packing model ends the composable before any state is
    // collected.
    val vm = models.packing ?: return
    // The delegated read recomposes this route on every new state emission.
    val state by vm.state.collectAsState()
    // The indicator follows the refreshing flag rather than loading, so a swipe calls refresh
    // while the screen's retry calls load.
    PullRefresh(refreshing = state.refreshing, onRefresh = vm::refresh) {
        PackingScreen(
            state = state,
            onRetry = vm::load,
            onClose = onClose,
            onBell = onBell,
            onToggle = vm::toggle,
            onAdd = vm::add,
            onDelete = vm::delete,
            onGoHome = onGoHome,
            onPersonal = vm::setPersonal,
            onShare = vm::share,
            onDismissShared = vm::dismissShared,
        )
    }
}
