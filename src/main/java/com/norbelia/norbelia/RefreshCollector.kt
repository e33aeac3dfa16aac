/*
 * Flow collector that refreshes the home and expenses view models on every emitted Unit, so each
 * signal triggers both reloads.
 */
package com.norbelia.norbelia

import com.norbelia.norbelia.ui.expenses.ExpensesViewModel
import com.norbelia.norbelia.ui.home.HomeViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val homeViewModel: HomeViewModel, private val expensesViewModel: ExpensesViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Home is refreshed before expenses for each signal.
        homeViewModel.refresh()
        expensesViewModel.refresh()
    }
}
