/*
 * Retrofit declaration of a trip's money records: expenses, payments, receipts, balances and the
 * caller's own summary. The id path segment is a trip id on routes under v1/trips and the record's
 * own id on routes under v1/expenses, v1/payments and v1/receipts. Every call suspends and returns
 * the raw Response, so an HTTP error arrives as a non-successful Response rather than an
 * exception.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.Balances
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.MySummary
import com.norbelia.norbelia.data.api.models.Payment
import com.norbelia.norbelia.data.api.models.PaymentCreate
import com.norbelia.norbelia.data.api.models.Receipt
import com.norbelia.norbelia.data.api.models.ReceiptCreate
import com.norbelia.norbelia.data.api.models.ReceiptPatch
import java.util.UUID
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ExpensesApi {

    @POST("v1/trips/{id}/expenses")
    suspend fun createExpense(
        @Path("id") id: UUID,
        @Body expenseCreate: ExpenseCreate
    ): Response<Expense>

    @POST("v1/trips/{id}/payments")
    suspend fun createPayment(
        @Path("id") id: UUID,
        @Body paymentCreate: PaymentCreate
    ): Response<Payment>

    @POST("v1/trips/{id}/receipts")
    suspend fun createReceipt(
        @Path("id") id: UUID,
        @Body receiptCreate: ReceiptCreate? = null
    ): Response<Receipt>

    /**
     * Deleting an expense has a matching restoreExpense route on the same expense id. Payments
     * have a delete route but no restore route in this interface.
     */
    @DELETE("v1/expenses/{id}")
    suspend fun deleteExpense(
        @Path("id") id: UUID
    ): Response<Unit>

    @DELETE("v1/payments/{id}")
    suspend fun deletePayment(
        @Path("id") id: UUID
    ): Response<Unit>

    /**
     * When simplify is null, Retrofit leaves the query parameter out entirely rather than sending
     * false.
     */
    @GET("v1/trips/{id}/balances")
    suspend fun getBalances(
        @Path("id") id: UUID,
        @Query("simplify") simplify: Boolean? = null
    ): Response<Balances>

    @GET("v1/trips/{id}/my-summary")
    suspend fun getMySummary(
        @Path("id") id: UUID
    ): Response<MySummary>

    @GET("v1/receipts/{id}")
    suspend fun getReceipt(
        @Path("id") id: UUID
    ): Response<Receipt>

    /**
     * The list routes take no paging parameters, unlike listMessages, so each reply holds the
     * whole list for the trip.
     */
    @GET("v1/trips/{id}/expenses")
    suspend fun listExpenses(
        @Path("id") id: UUID
    ): Response<List<Expense>>

    @GET("v1/trips/{id}/payments")
    suspend fun listPayments(
        @Path("id") id: UUID
    ): Response<List<Payment>>

    @POST("v1/expenses/{id}/restore")
    suspend fun restoreExpense(
        @Path("id") id: UUID
    ): Response<Unit>

    /**
     * Updating an expense is a PUT that sends the same ExpenseCreate body that creation sends,
     * whereas receipts are changed with PATCH and a separate ReceiptPatch type.
     */
    @PUT("v1/expenses/{id}")
    suspend fun updateExpense(
        @Path("id") id: UUID,
        @Body expenseCreate: ExpenseCreate
    ): Response<Expense>

    @PATCH("v1/receipts/{id}")
    suspend fun updateReceipt(
        @Path("id") id: UUID,
        @Body receiptPatch: ReceiptPatch
    ): Response<Receipt>

}
