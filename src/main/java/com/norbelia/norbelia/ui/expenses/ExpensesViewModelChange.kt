package com.norbelia.norbelia.ui.expenses

import com.norbelia.norbelia.data.auth.ApiFailure
import java.io.IOException

/**
 * Runs [call], then refetches. On success runs [onSaved]; on an API or network failure sets
 * [ExpensesUiState.saveFailed].
 */
internal suspend fun ExpensesViewModel.change(call: suspend () -> Unit, onSaved: () -> Unit) {
    try {
        call()
        onChanged()
        // Builds a new state rather than copying, so saving, saveFailed, undo, deleted and every
        // other flag return to defaults.
        _state.value =
            ExpensesUiState(loading = false, data = fresh())
        onSaved()
    } catch (_: ApiFailure) {
        _state.value = _state.value.copy(saving = false, saveFailed = true)
    } catch (_: IOException) {
        _state.value = _state.value.copy(saving = false, saveFailed = true)
    }
}
