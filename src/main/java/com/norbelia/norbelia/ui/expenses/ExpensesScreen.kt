package com.norbelia.norbelia.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.expenses.ExpensesData
import com.norbelia.norbelia.data.memberLabel
import com.norbelia.norbelia.ui.common.LoadingState
import com.norbelia.norbelia.ui.common.NoTripState
import com.norbelia.norbelia.ui.common.ScreenHeader
import com.norbelia.norbelia.ui.common.bottomBarClearance
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import java.util.UUID

/**
 * The "Expenses" screen: the header with its bell, then the expense list and, below it,
 * the settle-up / debts section and the payments ledger, all on one scrolling page.
 *
 * Every state is an explicit branch: loading, a load error the user can retry, a
 * no-active-trip state, an empty list, and the list itself.
 *
 * Stateless: [state] drives every branch and all taps are forwarded via callbacks.
 *
 * @param state Immutable screen state driving every branch below.
 * @param onRetry Full reload — the retry affordance under a load error.
 * @param onSimplifyChange Simplify-debts toggle.
 * @param onAdd Open the expense-entry sheet.
 * @param onBell Bell tap in the header.
 * @param onGoHome Leave the no-active-trip state for the home screen.
 * @param onSettle Record this debt paid.
 * @param onUndo Revert the last settlement.
 * @param onOpenExpense Open an editable expense row; receipt rows and rows of a closed
 *   trip have no tap.
 * @param onRevertPayment Undo a recorded payment.
 * @param onUndoDelete Undo the pending expense deletion.
 * @param modifier Modifier for the screen's root column.
 */
@Composable
fun ExpensesScreen(
    state: ExpensesUiState,
    onRetry: () -> Unit,
    onSimplifyChange: (Boolean) -> Unit,
    onAdd: () -> Unit,
    onBell: () -> Unit = {},
    onGoHome: () -> Unit = {},
    onSettle: (Debt) -> Unit = {},
    onUndo: () -> Unit = {},
    onOpenExpense: (Expense) -> Unit = {},
    onRevertPayment: (UUID) -> Unit = {},
    onUndoDelete: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // An expense pending deletion is hidden from the list while its undo is offered.
    val rawData = state.data
    // Filtering happens before the branch below, so deleting the only expense shows the empty
    // state while the undo bar is still offered. With no pending deletion every expense passes.
    val data =
        rawData?.copy(expenses = rawData.expenses.filter { it.id != state.deleted })
    val colors = HamsafarTheme.colors
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(colors.bg),
    ) {
        // The screen's top bar; the bell forwards to onBell.
        ScreenHeader(
            title = stringResource(R.string.expenses_title),
            onBell = onBell,
        )
        // The whole content scrolls as one page.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    // Bottom padding clears the floating tab bar so the last content can
                    // scroll fully above it.
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomBarClearance()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Drawn above the state branches so the undo stays reachable whichever branch shows,
            // including the empty list the deletion may have caused.
            if (state.deleted != null) {
                UndoBar(
                    onUndoDelete,
                    true,
                    stringResource(R.string.expenses_deleted_done),
                    "expense_undo",
                )
            }
            // Like the undo bar, shown whatever branch follows, so a failed restore is reported
            // even over an empty list.
            if (state.restoreFailed) {
                Text(
                    text = stringResource(R.string.expenses_restore_failed),
                    color = HamsafarTheme.colors.danger,
                    style = HamsafarType.caption,
                    modifier = Modifier.testTag("expense_restore_failed"),
                )
            }
            when {
                // Branch order matters: loading wins over a stale error, an error wins over any
                // earlier data, and a missing trip is checked before an empty list.
                state.loading -> {
                    LoadingState() // skeleton while the first fetch runs
                }
                state.error != null -> {
                    // The load failed — a clean message plus a retry.
                    ErrorBox(onRetry = onRetry)
                }
                data == null -> {
                    // Idle: nothing to show until the load settles.
                }
                // A trip id of null is checked before the closed flag or the expense list are
                // used.
                data.tripId == null -> {
                    // A state, not an error: the no-active-trip breather.
                    NoTripState(message = stringResource(R.string.expenses_no_trip), onGoHome = onGoHome)
                }
                // The archived flag lets the empty state reflect a closed trip, where adding is
                // blocked.
                data.expenses.isEmpty() -> {
                    EmptyExpenses(onAdd = onAdd, closed = data.closed)
                }
                else -> {
                    ExpensesContent(
                        data = data,
                        state = state,
                        onSimplifyChange = onSimplifyChange,
                        onAdd = onAdd,
                        onSettle = onSettle,
                        onUndo = onUndo,
                        onOpenExpense = onOpenExpense,
                        onRevertPayment = onRevertPayment,
                    )
                }
            }
        }
    }
}

/**
 * Shown only once there is a trip and at least one visible expense: the list, then settle-up, then
 * payments. The expenses in data have already had any pending deletion removed.
 */
@Composable
private fun ExpensesContent(
    data: ExpensesData,
    state: ExpensesUiState,
    onSimplifyChange: (Boolean) -> Unit,
    onAdd: () -> Unit,
    onSettle: (Debt) -> Unit,
    onUndo: () -> Unit,
    onOpenExpense: (Expense) -> Unit,
    onRevertPayment: (UUID) -> Unit,
) {
    // A single lookup is shared by the list, debts and payments, so all three show the same name
    // for an id.
    val nameOf = nameLookup(data.members)
    // Only the title row, note and list sit in this column at 12dp spacing. DebtSection and
    // PaymentSection below are emitted into the caller's column and get its 16dp spacing.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The list title carries the add-entry affordance.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle(
                text = stringResource(R.string.expenses_list_title),
                modifier = Modifier.weight(1f),
            )
            // Adding to an archived (closed) trip is blocked, so the affordance is hidden.
            if (!data.closed) {
                // Only for open trips, matching the editor being unreachable from rows of a closed
                // trip.
                TintButton(
                    label = stringResource(R.string.expenses_add_short),
                    icon = R.drawable.ic_hs_add,
                    onClick = onAdd,
                    modifier = Modifier.testTag("expenses_add"),
                )
            }
        }

        // Trip archived: expenses are frozen, so say so.
        if (data.closed) {
            Text(
                text = stringResource(R.string.expenses_closed_note),
                color = HamsafarTheme.colors.muted,
                style = HamsafarType.caption.copy(lineHeight = 20.sp),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(HamsafarShapes.control)
                        .background(HamsafarTheme.colors.surface2)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("expenses_closed_note"),
            )
        }

        // The expense ledger — each row shows who paid. Manual rows of an open trip open
        // the expense editor; receipt rows and rows of a closed trip have no tap.
        Column(modifier = Modifier.testTag("expenses_list"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            data.expenses.forEach { expense ->
                val payer = nameOf(expense.payerId)
                // Null means no tap. The lambda is remembered per expense and callback, so
                // ExpenseRow gets the same instance across recompositions until one of them
                // changes.
                val onClick =
                    if (data.closed || expense.splitMode == com.norbelia.norbelia.data.api.models.Expense.SplitMode.receipt) null else remember(expense, onOpenExpense) { { onOpenExpense(expense) } }
                ExpenseRow(expense, payer, onClick)
            }
        }
    }

    // The settle-up section.
    DebtSection(
        data = data,
        simplifyFailed = state.simplifyFailed,
        onSimplifyChange = onSimplifyChange,
        nameFor = nameOf,
        busy = state.settling || state.leaving != null,
        leaving = state.leaving,
        settleFailed = state.settleFailed,
        undo = state.undo != null,
        onSettle = onSettle,
        onUndo = onUndo,
    )

    // The payments ledger, each record with a revert affordance; hidden when empty.
    if (data.payments.isNotEmpty()) {
        // With no payments nothing is emitted, so no empty section header appears.
        PaymentSection(
            payments = data.payments,
            nameFor = nameOf,
            onRevert = onRevertPayment,
        )
    }

}

/**
 * Member id → display name, re-bound whenever the member list or the fallback label
 * changes. An id not in the member list falls back to the localized "unknown member"
 * label.
 */
@Composable
private fun nameLookup(members: List<Member>): (UUID) -> String {
    // Read outside remember and used as a key, so a change of the localized label rebuilds the
    // lookup.
    val unknownMember = stringResource(R.string.expenses_member_unknown)
    // Each call scans the member list, and the first member with a matching userId wins.
    return remember(members, unknownMember) {
        { memberId ->
            members.firstOrNull { it.userId == memberId }?.memberLabel() ?: unknownMember
        }
    }
}

/**
 * The load error — a small centered block with the error message and a retry button.
 */
@Composable
private fun ErrorBox(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.expenses_error),
            color = HamsafarTheme.colors.danger,
            style = HamsafarType.label,
        )
        // Retry goes to onRetry, which the screen documents as a full reload.
        TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
    }
}
