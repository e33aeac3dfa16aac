package com.norbelia.norbelia.data.expenses

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Payment
import com.norbelia.norbelia.data.api.models.PaymentCreate
import com.norbelia.norbelia.data.api.models.TripPatch
import com.norbelia.norbelia.data.auth.failureOf
import com.norbelia.norbelia.domain.isTripClosed
import java.time.LocalDate
import java.util.UUID
import retrofit2.Response

/**
 * Reads and edits a trip's expenses, balances and payments through the backend API.
 */
class ExpensesRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val expenses: ExpensesApi,
    private val analytics: Analytics = Analytics.None,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    /** Loads the current trip and everything the screen shows: expenses, balances, payments, and members. */
    suspend fun load(): ExpensesData {
        // me.id is needed in both the no-trip and the normal result.
        val me = me.getMe().orThrow()
        // The user's current trip among the active ones, else the first active trip.
        val active = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
        val trip = active.firstOrNull { it.id == me.currentTripId } ?: active.firstOrNull()
            // Empty list → no-trip state.
            ?: return ExpensesData(null, false, emptyList(), emptyList(), emptyList(), emptyList(), me.id)
        val tripId = trip.id
        val simplify = trip.simplifyDebts
        val expenses = this.expenses.listExpenses(tripId).orThrow()
        // Debts at the trip's current `simplify` value.
        val debts = this.expenses.getBalances(tripId, simplify).orThrow().debts
        val payments = this.expenses.listPayments(tripId).orThrow()
        val members = trips.listMembers(tripId).orThrow()
        // Computed from the trip's own dates against today's date.
        val readOnly = isTripClosed(trip.startDate, trip.lengthDays, today())
        return ExpensesData(tripId, simplify, expenses, debts, payments, members, me.id, readOnly)
    }

    /** Settles a debt: records a payment of the debt's amount. */
    suspend fun settle(tripId: UUID, debt: Debt): Payment =
        expenses.createPayment(tripId, PaymentCreate(debt.from, debt.to, debt.amount)).orThrow()

    /** Undoes a payment. */
    suspend fun undoPayment(paymentId: UUID) {
        // Only the status is checked and the body is never read, so an empty success response
        // counts as done, which orThrow would reject.
        val response = expenses.deletePayment(paymentId)
        if (!response.isSuccessful) throw failureOf(response)
    }

    /** Creates an expense and tracks the event. */
    suspend fun create(tripId: UUID, body: ExpenseCreate): Expense {
        // Tracking happens only after the create call succeeds, because a failed call throws
        // before reaching it.
        val created = expenses.createExpense(tripId, body).orThrow()
        analytics.track(EventRequest.Name.expense_added)
        return created
    }

    /** Replaces an expense. */
    suspend fun update(expenseId: UUID, body: ExpenseCreate): Expense =
        expenses.updateExpense(expenseId, body).orThrow()

    /** Removes an expense. */
    suspend fun delete(expenseId: UUID) {
        val response = expenses.deleteExpense(expenseId)
        if (!response.isSuccessful) throw failureOf(response)
    }

    /** Restores a removed expense. */
    suspend fun restore(expenseId: UUID) {
        val response = expenses.restoreExpense(expenseId)
        if (!response.isSuccessful) throw failureOf(response)
    }

    /** Sets the per-trip simplify toggle. */
    suspend fun setSimplify(tripId: UUID, simplify: Boolean) {
        // The patched trip is discarded; orThrow is used only to turn a failure or a missing body
        // into an exception.
        trips.updateTrip(tripId, TripPatch(simplifyDebts = simplify)).orThrow()
    }

    // Any non-2xx status throws failureOf. A successful response with a null body still fails, via
    // checkNotNull's IllegalStateException.
    private fun <T : Any> Response<T>.orThrow(): T {
        if (!isSuccessful) throw failureOf(this)
        return checkNotNull(body())
    }
}
