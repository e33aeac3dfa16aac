@file:JvmName("ExpenseDraftKt")

package com.norbelia.norbelia.ui.expenses

import com.norbelia.norbelia.data.api.models.Expense

/**
 * Seeds the form from a saved expense, so an edit shows the expense as it stands.
 */
fun draftOf(expense: Expense) = ExpenseDraft(
    title = expense.title,
    amountText = expense.amount.toString(),
    payerId = expense.payerId,
    unequal = expense.splitMode == Expense.SplitMode.unequal,
    selected = expense.shares.map { it.userId },
    shareText = if (expense.splitMode == Expense.SplitMode.unequal) {
        expense.shares.associate { it.userId to it.amount.toString() }
    } else {
        // Shares are copied only for unequal expenses, so switching an equal one to unequal starts
        // with blank shares.
        emptyMap()
    },
)
