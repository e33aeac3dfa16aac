package com.norbelia.norbelia.ui.expenses

import java.util.UUID
import kotlinx.coroutines.delay

/** Clears the delete-undo window after [undoMs], but only if it is still the same row. */
internal suspend fun ExpensesViewModel.clearDeletedAfterUndo(id: UUID) {
    delay(undoMs)
    // A newer delete may have replaced the id; leave its window open.
    if (_state.value.deleted == id) _state.value = _state.value.copy(deleted = null)
}
