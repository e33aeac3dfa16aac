package com.norbelia.norbelia.ui.expenses

import kotlinx.coroutines.delay

/** Closes the settle undo window after [undoMs]. */
internal suspend fun ExpensesViewModel.settleAfterUndo() {
    delay(undoMs)
    // Clears undo whatever id it holds by then, including a later settle's.
    _state.value = _state.value.copy(undo = null)
}
