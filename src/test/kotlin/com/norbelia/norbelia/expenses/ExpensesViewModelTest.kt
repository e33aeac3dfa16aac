/*
 * Drives ExpensesViewModel through its state flow, using a real ExpensesRepository whose OkHttp
 * client calls the test server, and checks both what the state shows and what the server holds.
 * Each test seeds expenses with add, then calls start to build a fresh model and wait out its
 * first load. Every later vm action is followed by until, which blocks on vm.state. vm is lateinit
 * and set only in start, so start must run before until or any vm call.
 */
package com.norbelia.norbelia.expenses

import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import com.norbelia.norbelia.data.api.models.Debt
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Payment
import com.norbelia.norbelia.data.auth.BearerInterceptor
import com.norbelia.norbelia.data.cache.DiskCache
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.expenses.ExpensesData
import com.norbelia.norbelia.data.expenses.ExpensesRepository
import com.norbelia.norbelia.ui.expenses.ExpensesError
import com.norbelia.norbelia.ui.expenses.ExpensesUiState
import com.norbelia.norbelia.ui.expenses.ExpensesViewModel
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The expenses view model's undo windows, failed writes and offline start, on the app's own
 * repository against the stand-in server, with a short undo window in place of the 10 s one.
 */
class ExpensesViewModelTest : AppTest() {
    private val me by lazy { standIn.signIn() }
    private val ali by lazy { server.user("09120000002", "ali") }
    private val trip by lazy { standIn.trip(me, ali) }
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    private lateinit var vm: ExpensesViewModel

    @After fun stop() = scope.cancel()

    /** With [reads] false, every GET fails as if the network were down. */
    private fun repository(base: String = server.baseUrl, reads: () -> Boolean = { true }): ExpensesRepository {
        // The first interceptor attaches the session's bearer token. The second reads the flag on
        // every request, not once, so a test can cut reads midway. Only GETs are cut: with reads
        // false, a POST still reaches the server but the reload after it fails with IOException.
        val client = ApiClient(base, OkHttpClient.Builder().addInterceptor(BearerInterceptor(standIn.session))
            .addInterceptor { if (reads() || it.request().method != "GET") it.proceed(it.request()) else throw IOException("down") })
        return ExpensesRepository(client.createService(MeApi::class.java), client.createService(TripsApi::class.java), client.createService(ExpensesApi::class.java))
    }

    private fun start(repo: ExpensesRepository = repository(), cache: TabCache<ExpensesData>? = null): ExpensesUiState {
        // A 300 ms undo window closes well inside until's 5 s limit, so tests can wait for it to
        // shut.
        vm = ExpensesViewModel(repo, scope, leaveMs = 0, undoMs = 300, cache = cache)
        return until { !it.loading && !it.refreshing }
    }

    /**
     * first(ok) suspends until a matching state arrives. withTimeout fails the test after 5 s
     * instead of letting it hang.
     */
    private fun until(ok: (ExpensesUiState) -> Boolean): ExpensesUiState = runBlocking { withTimeout(5_000) { vm.state.first(ok) } }

    /**
     * Posts 100, paid by the signed-in user and split equally between both members. Each share is
     * 50, so the single debt is 50 from the second user to the payer.
     */
    private fun add(title: String) = standIn.call<Expense>(me, "POST", "v1/trips/${trip.id}/expenses",
        standIn.body(ExpenseCreate(title, me, ExpenseCreate.SplitMode.equal, 100, participants = listOf(me, ali))))

    private fun live() = standIn.call<List<Expense>>(me, "GET", "v1/trips/${trip.id}/expenses").map { it.title }.sorted()
    private fun payments() = standIn.call<List<Payment>>(me, "GET", "v1/trips/${trip.id}/payments")

    @Test fun deleteUndoWindowFollowsTheNewestDeleteAndCloses() {
        val a = add("a").id
        val b = add("b").id
        start()
        vm.deleteExpense(a) {}
        until { it.deleted == a && it.data!!.expenses.none { e -> e.id == a } }
        vm.undoDelete()
        until { it.deleted == null && it.data!!.expenses.any { e -> e.id == a } }
        assertEquals(listOf("a", "b"), live())

        vm.deleteExpense(a) {}
        until { it.deleted == a }
        // A second delete while the first window is open moves the window to the newest delete.
        // The first delete can no longer be undone.
        vm.deleteExpense(b) {}
        until { it.deleted == b }
        // The window closes on its own; an undo after it restores nothing.
        until { it.deleted == null }
        vm.undoDelete()
        // Neither title is left on the server: the first delete took effect despite the second
        // window, and the late undo restored nothing.
        assertEquals(emptyList<String>(), live())
    }

    @Test fun settleUndoWindowCloses() {
        add("a")
        start()
        val debt = until { it.data!!.debts.isNotEmpty() }.data!!.debts.single()
        assertEquals(Debt(ali, me, 50), debt)
        vm.settle(debt)
        val settled = until { it.undo != null }
        assertTrue(settled.data!!.debts.isEmpty())
        until { it.undo == null }
        vm.undoSettle()
        assertEquals(listOf(50L), payments().map { it.amount })
    }

    /**
     * Reads are cut after the first load, so the add and the settle still write but their reloads
     * fail. Each action must still finish: saving clears, saveFailed stays false, the callback
     * runs, and the settle opens its undo.
     */
    @Test fun aSaveOrSettleWhoseRefetchFailsStillEndsOnce() {
        add("a")
        var reads = true
        // The lambda captures the local var, so setting reads to false below reaches this
        // repository's interceptor.
        val debt = start(repository { reads }).data!!.debts.single()
        reads = false
        var saved = false
        vm.addExpense(ExpenseCreate("b", me, ExpenseCreate.SplitMode.equal, 100, participants = listOf(me, ali))) { saved = true }
        assertFalse(until { !it.saving }.saveFailed)
        assertTrue(saved)
        vm.settle(debt)
        assertTrue(until { it.undo != null }.data!!.debts.isEmpty())
        // live and payments go through standIn.call, not the repository, so they bypass the cut
        // and show that both writes landed.
        assertEquals(listOf("a", "b"), live())
        assertEquals(listOf(50L), payments().map { it.amount })
    }

    @Test fun offlineStartShowsTheLastLoadedLedgerElseANetworkError() {
        add("a")
        val cache = DiskCache(File(context.filesDir, "expenses-test")).of("expenses", ExpensesData.serializer())
        assertEquals(trip.id, start(cache = cache).data!!.tripId)
        // No server answers at this base URL, so every request from this repository fails.
        val offline = repository("http://127.0.0.1:1/")
        val cached = start(offline, cache)
        assertEquals(listOf("a"), cached.data!!.expenses.map { it.title })
        assertEquals(null, cached.error)
        val cold = start(offline)
        assertEquals(ExpensesError.NETWORK, cold.error)
        assertEquals(null, cold.data)
    }

    @Test fun failedWritesAreFlaggedAndKeepTheView() {
        add("a")
        start()
        var saved = false
        vm.addExpense(ExpenseCreate("x", me, ExpenseCreate.SplitMode.unequal, 100, shares = emptyList())) { saved = true }
        val s = until { !it.saving && it.saveFailed }
        assertFalse(saved)
        assertEquals(1, s.data!!.expenses.size)

        vm.undoPayment(UUID.randomUUID())
        until { it.settleFailed }
        // Settles a debt from the user to himself, which fails. The test also waits for settling
        // to clear, so the checks run only after the failure has fully played out.
        vm.settle(Debt(me, me, 5))
        val f = until { it.settleFailed && !it.settling }
        assertEquals(null, f.leaving)
        assertEquals(null, f.undo)
        assertEquals(1, f.data!!.debts.size)
    }
}
