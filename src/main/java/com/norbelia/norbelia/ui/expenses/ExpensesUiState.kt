package com.norbelia.norbelia.ui.expenses

import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.expenses.ExpensesData
import java.util.UUID

/**
 * Everything the Expenses screen renders, as one immutable value.
 */
data class ExpensesUiState(
    val loading: Boolean = true,
    val data: ExpensesData? = null,
    val error: ExpensesError? = null,
    /** The last Simplify attempt failed. */
    val simplifyFailed: Boolean = false,
    val saving: Boolean = false,
    /** The last write made through change failed. */
    val saveFailed: Boolean = false,
    /** A settle is in flight. */
    val settling: Boolean = false,
    /** The settlement whose row is leaving the list. */
    val leaving: Debt? = null,
    /** Id of a just-settled debt while its undo window is open. */
    val undo: UUID? = null,
    /** The last settle write failed. */
    val settleFailed: Boolean = false,
    /** A refetch is in flight. */
    val refreshing: Boolean = false,
    /** Id of a just-removed expense while its restore window is open. */
    val deleted: UUID? = null,
    /** The last restore write failed. */
    val restoreFailed: Boolean = false,
)
