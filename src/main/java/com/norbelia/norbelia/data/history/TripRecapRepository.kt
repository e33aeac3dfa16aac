/*
 * Builds a trip recap by calling the members, expenses, polls, plan and balances endpoints in
 * sequence, unwrapping each response through orThrow. Only the expense count and the debt list are
 * kept from their responses, and the summary request runs last and only on demand.
 */
package com.norbelia.norbelia.data.history

import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.auth.failureOf
import java.util.UUID
import retrofit2.Response

/**
 * Loads a [TripRecap] by hitting the trip endpoints one after another; an unsuccessful
 * response is thrown as [failureOf].
 *
 * `getMySummary` is only requested when `withSummary` is set.
 */
class TripRecapRepository(
    private val trips: TripsApi,
    private val expenses: ExpensesApi,
    private val polls: PollsApi,
    private val plan: PlanApi,
) {
    suspend fun load(
        tripId: UUID,
        withSummary: Boolean = false,
    ): TripRecap {
        // Calls run one at a time, so the first failing response stops the load and no later
        // endpoint is requested.
        val members = trips.listMembers(tripId).orThrow()
        val expenseCount = expenses.listExpenses(tripId).orThrow().size
        val tripPolls = polls.listPolls(tripId).orThrow()
        val planItems = plan.listPlanItems(tripId).orThrow()
        val debts = expenses.getBalances(tripId, false).orThrow().debts
        val summary = if (withSummary) expenses.getMySummary(tripId).orThrow() else null
        return TripRecap(
            members = members,
            expenseCount = expenseCount,
            polls = tripPolls,
            planItems = planItems,
            debts = debts,
            summary = summary,
        )
    }

    private fun <T> Response<T>.orThrow(): T =
        if (isSuccessful) {
            // A successful response with a null body throws IllegalStateException instead of
            // returning null.
            checkNotNull(body())
        } else {
            throw failureOf(this)
        }
}
