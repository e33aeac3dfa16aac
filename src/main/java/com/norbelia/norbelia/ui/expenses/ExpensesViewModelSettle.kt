package com.norbelia.norbelia.ui.expenses

import kotlinx.coroutines.delay

/** Closes the settle undo window after [undoMs]. */
internal suspend fun ExpensesViewModel.settleAfterUndo() {
    val pending = _state.value.undo
    delay(undoMs)
    // Clears undo only if it still holds this settle's id, not a later settle's.
    if (_state.value.undo == pending) {
        _state.value = _state.value.copy(undo = null)
    }
}
