/*
 * Feeds the services sheet the current trip's services state, and uses the model's load call as
 * the retry action.
 */
package com.norbelia.norbelia.ui.services

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.norbelia.norbelia.ui.shell.LocalTripViewModels

/** Entry point — wires [ServicesSheet] to the trip's [ServicesViewModel]. */
@Composable
fun ServicesRoute(
    onClose: () -> Unit,
    onGoHome: () -> Unit,
    onOpen: (TripTool) -> Unit,
) {
    // Composes nothing when no trip view models or no services model are present.
    val models = LocalTripViewModels.current ?: return
    val vm = models.services ?: return
    val state by vm.state.collectAsState()
    // Remembered per vm so onRetry stays the same reference across recompositions.
    val load = remember(vm) { vm::load }
    ServicesSheet(
        state = state,
        onClose = onClose,
        onRetry = load,
        onGoHome = onGoHome,
        onOpen = onOpen,
    )
}
