/*
 * Receives realtime server events and refreshes both the home and expenses view models when an
 * event reports a changed expense.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.data.realtime.ServerFrame
import com.norbelia.norbelia.ui.expenses.ExpensesViewModel
import com.norbelia.norbelia.ui.home.HomeViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ExpenseChangedCollector(private val homeViewModel: HomeViewModel, private val expensesViewModel: ExpensesViewModel) : FlowCollector<ServerFrame.Event> {
    override suspend fun emit(value: ServerFrame.Event) {
        // The match is an exact string comparison on the event type, and any other type is
        // ignored.
        if (value.type == "expense.changed") {
            homeViewModel.refresh()
            expensesViewModel.refresh()
        }
    }
}
