/*
 * Shows the expenses screen inside pull-to-refresh, using a view model taken from a composition
 * local and collecting its state. Two remembered values pick which sheet is open: a flag for
 * creating an expense, or the expense being edited. Both sheets use NewExpenseSheet, and only the
 * edit sheet gets the expense and a delete action. Save status is reset when a sheet opens or
 * closes, and the success callbacks passed to the view model close the sheet.
 */
package com.norbelia.norbelia.ui.expenses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.ui.common.PullRefresh

/** CompositionLocal برای تزریق ExpensesViewModel. */
internal val LocalExpensesViewModel: ProvidableCompositionLocal<ExpensesViewModel?> = staticCompositionLocalOf { null }

@Composable
fun ExpensesRoute(
    onBell: () -> Unit,
    onGoHome: () -> Unit = {},
) {
    // With no view model provided, the route returns and draws nothing.
    val vm = LocalExpensesViewModel.current ?: return
    val state by vm.state.collectAsState()
    var showNew by remember { mutableStateOf(false) }
    var editingExpense by remember { mutableStateOf<Expense?>(null) }

    // کشیدن‌به‌پایین برای تازه‌سازی.
    PullRefresh(refreshing = state.refreshing, onRefresh = vm::refresh) {
        ExpensesScreen(
            state = state,
            onRetry = vm::load,
            onSimplifyChange = vm::setSimplify,
            onAdd = { vm.resetSave(); showNew = true },
            onBell = onBell,
            onGoHome = onGoHome,
            onSettle = vm::settle,
            onUndo = vm::undoSettle,
            onOpenExpense = { vm.resetSave(); editingExpense = it },
            onRevertPayment = vm::undoPayment,
            onUndoDelete = vm::undoDelete,
        )
    }

    val data = state.data
    // The sheet needs a known current user; data is a local val, so the null check smart-casts it
    // for the arguments.
    if (showNew && data?.currentUserId != null) {
        NewExpenseSheet(
            members = data.members,
            currentUserId = data.currentUserId,
            saving = state.saving,
            saveFailed = state.saveFailed,
            onSubmit = { body -> vm.addExpense(body) { showNew = false } },
            onClose = { showNew = false; vm.resetSave() },
        )
    }

    // Close the edit sheet once the expense it's editing is no longer in the
    // loaded list; while its id is still present the sheet stays open.
    val expenses = data?.expenses
    LaunchedEffect(expenses) {
        // If nothing is being edited, the elvis returns early. If data is null, the inner let also
        // yields null, so the sheet stays open. Example: editing id 7, reloaded list lacks 7, so
        // any is false and the sheet closes.
        val stillExists = editingExpense?.id?.let { id -> data?.expenses?.any { it.id == id } } ?: return@LaunchedEffect
        if (!stillExists) editingExpense = null
    }

    // A local copy allows the smart cast and fixes the id that the submit and delete callbacks
    // capture.
    val toEdit = editingExpense
    if (toEdit != null && data?.currentUserId != null) {
        NewExpenseSheet(
            members = data.members,
            currentUserId = data.currentUserId,
            saving = state.saving,
            saveFailed = state.saveFailed,
            onSubmit = { body -> vm.saveExpense(toEdit.id, body) { editingExpense = null } },
            onClose = { editingExpense = null; vm.resetSave() },
            expense = toEdit,
            onDelete = { vm.deleteExpense(toEdit.id) { editingExpense = null } },
        )
    }
}
