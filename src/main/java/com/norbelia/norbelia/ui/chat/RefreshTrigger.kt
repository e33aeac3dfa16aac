/*
 * Refreshes the loaded trip's messages on each emitted signal, doing nothing while no trip is
 * loaded.
 */
package com.norbelia.norbelia.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshTrigger(
    private val viewModel: ChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val tripId = viewModel._state.value.data?.tripId ?: return
        viewModel.refresh(tripId)
    }
}
