/*
 * Exercises home end to end against the test server: the dashboard and its offline snapshot,
 * switching trips, the one-time settled celebration, quick adds, member removal and
 * HomeRepository's fallback. Data is seeded through the API before launch and read back with
 * standIn.call. focusRules instead calls pickHomeFocus directly with a fixed date, so its cases
 * never depend on today.
 */
package com.norbelia.norbelia.home

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.cache.AppDatabase
import com.norbelia.norbelia.data.home.HomeRepository
import com.norbelia.norbelia.domain.HomeKind
import com.norbelia.norbelia.domain.pickHomeFocus
import java.io.IOException
import java.time.OffsetDateTime
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** Home as a signed-in member meets it against the stand-in server. */
class HomeTest : AppTest() {
    private fun waitGone(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }

    /**
     * The tag and the name must be on the same node, so the name showing elsewhere on screen does
     * not end the wait.
     */
    private fun waitForTitle(name: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home_title") and hasText(name)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun dashboardShowsTheTripAndItsSnapshotOffline() {
        val me = standIn.signIn()
        val ali = server.user("09120000002", "ali")
        val trip = standIn.trip(me, ali)
        // The second user pays 50,000, split equally with the signed-in user, who then owes
        // 25,000. The stat line names the payer as the one owed.
        standIn.expense(ali, trip.id, me)
        standIn.call<Poll>(ali, "POST", "v1/trips/${trip.id}/polls",
            """{"question":"koja?","options":["rasht","sari"],"ends_at":"${OffsetDateTime.now().plusDays(1)}"}""")
        val app = launch()
        waitForTitle("shomal")
        // Substring matches are used because each text sits inside a longer line; the join link,
        // for one, ends in a token.
        for (shown in listOf(text(R.string.stat_owed_to, "ali"), "koja?", "https://tripapp.example/join/")) {
            waitForText(shown, substring = true)
        }
        waitForTag("road_avatars")

        // Offline: the server is gone, the last good home comes back from Room.
        app.close()
        server.close()
        launch()
        waitForTitle("shomal")
        waitForText("koja?")
        // No retry control: the snapshot is shown as home itself, not as a load error.
        assertEquals(0, compose.onAllNodes(hasText(text(R.string.home_retry))).fetchSemanticsNodes().size)
    }

    @Test fun switchTripAndOpenItsTool() {
        val me = standIn.signIn()
        val kish = standIn.trip(me, name = "kish", start = LocalDate.now().plusDays(10))
        standIn.trip(me, name = "yazd")
        launch()
        waitForTitle("yazd")
        waitForTag("road_card")
        compose.onNode(hasTestTag("trip_card") and hasText("kish", substring = true)).tap()
        waitForTitle("kish")
        // Waits for the switching marker to clear, so the road card found next belongs to the
        // newly chosen trip.
        waitGone("home_switching")
        waitForTag("road_card")
        assertEquals(kish.id, standIn.call<Me>(me, "GET", "v1/me").currentTripId)
        compose.onNodeWithText(text(R.string.quick_plan)).tap()
        waitForText(text(R.string.plan_title))
    }

    /**
     * The trip that began 6 days ago and ran 2 days is over with no debts, so home celebrates it,
     * and the next button moves to the other trip. When the server later makes the settled trip
     * current again, home opens on the other trip and shows no settled card.
     */
    @Test fun settledTripIsCelebratedOnce() {
        val me = standIn.signIn()
        standIn.trip(me, name = "yazd")
        val gilan = standIn.trip(me, name = "gilan", start = LocalDate.now().minusDays(6), days = 2)
        val app = launch()
        waitForText(text(R.string.settled_body, "gilan"))
        compose.onNodeWithTag("settled_next").tap()
        waitForTitle("yazd")
        waitForTag("road_card")

        // Back on the settled trip later: it is not celebrated a second time.
        app.close()
        server.asUser(me, "PUT", "v1/me/current-trip", """{"trip_id":"${gilan.id}"}""")
        launch()
        waitForTitle("yazd")
        assertEquals(0, compose.onAllNodesWithTag("home_settled").fetchSemanticsNodes().size)
    }

    @Test fun quickAddAnExpenseAndAPoll() {
        val me = standIn.signIn()
        val trip = standIn.trip(me, server.user("09120000002", "ali"))
        launch()
        waitForText(text(R.string.quick_expense)).tap()
        waitForTag("new_expense_sheet")
        compose.onNodeWithTag("new_expense_title").performTextInput("nahar")
        compose.onNodeWithTag("new_expense_amount").performTextInput("120000")
        compose.onNodeWithTag("new_expense_submit").tap()
        waitGone("new_expense_sheet")
        waitForText(text(R.string.expenses_title))
        assertEquals(listOf("nahar" to 120000L),
            standIn.call<List<Expense>>(me, "GET", "v1/trips/${trip.id}/expenses").map { it.title to it.amount })

        compose.onNodeWithTag("tab_home").tap()
        waitForText(text(R.string.quick_polls)).tap()
        waitForTag("create_poll_sheet")
        compose.onNodeWithTag("poll_question").performTextInput("koja?")
        compose.onNodeWithTag("poll_option_0").performTextInput("rasht")
        compose.onNodeWithTag("poll_option_1").performTextInput("sari")
        compose.onNodeWithTag("poll_submit").tap()
        waitGone("create_poll_sheet")
        waitForText(text(R.string.polls_title))
        assertEquals(listOf("koja?"), standIn.call<List<Poll>>(me, "GET", "v1/trips/${trip.id}/polls").map { it.question })
    }

    @Test fun onlyTheOwnerRemovesAMember() {
        val me = standIn.signIn()
        val trip = standIn.trip(me, server.user("09120000002", "ali"))
        // A member sees the others but can remove no one.
        standIn.signIn("09120000002", "ali")
        val asAli = launch()
        waitForTag("road_avatars").tap()
        waitForText("sara")
        assertEquals(0, compose.onAllNodesWithTag("member_remove").fetchSemanticsNodes().size)
        asAli.close()

        standIn.signIn()
        launch()
        waitForTag("road_avatars").tap()
        waitForText("ali")
        compose.onNodeWithTag("member_remove").tap()
        waitForTag("member_remove_yes").tap()
        waitGone("members_sheet")
        assertEquals(listOf("sara"), standIn.call<List<Member>>(me, "GET", "v1/trips/${trip.id}/members").map { it.username })
    }

    /**
     * Calls the app's own HomeRepository. Online it returns a fresh, non-stale result. With the
     * server closed it returns the Room snapshot marked stale. With the tables cleared it has
     * nothing to fall back on and throws IOException.
     */
    @Test fun homeFallsBackToItsSnapshotOnlyWhenOffline() {
        val me = standIn.signIn()
        val trip = standIn.trip(me)
        val home = standIn.singleton<HomeRepository>()
        assertFalse(runBlocking { home.load() }.stale)
        server.close()
        val offline = runBlocking { home.load() }
        assertEquals(listOf(true, trip.id, "sara"), listOf(offline.stale, offline.currentTrip?.id, offline.userName))
        // Runs on Dispatchers.IO because Room refuses clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { standIn.singleton<AppDatabase>().clearAllTables() }
        assertThrows(IOException::class.java) { runBlocking { home.load() } }
    }

    /**
     * today is fixed at 2025-06-10. As the expected values show, daysAgo counts from a trip's last
     * day: wrap runs today-9 to today-8, giving 8, and settled runs today-7 to today-6, giving 6.
     * open gives settled a known zero debts.
     */
    @Test fun focusRules() {
        val today = LocalDate.of(2025, 6, 10)
        fun trip(start: LocalDate, days: Int) = Trip(UUID.randomUUID(), UUID.randomUUID(), Trip.Role.owner, "t", "d", start, days,
            Trip.Status.active, false, OffsetDateTime.now())
        val live = trip(today.minusDays(1), 3)
        val wrap = trip(today.minusDays(9), 2)
        val settled = trip(today.minusDays(7), 2)
        val future = trip(today.plusDays(10), 3)
        val old = trip(today.minusDays(40), 2)
        val open = mapOf(wrap.id to 2, settled.id to 0, old.id to 1)
        // Packs kind, trip (or last when trip is null), banner and daysAgo into one list, so each
        // case is a single assertEquals.
        fun focus(vararg trips: Trip, debts: Map<UUID, Int> = open, celebrated: Set<UUID> = emptySet()) =
            pickHomeFocus(trips.toList(), today, debts, celebrated).run { listOf(kind, trip ?: last, banner, daysAgo) }

        assertEquals(listOf(HomeKind.During, live, null, 0), focus(old, future, settled, wrap, live))
        // With no trip in progress, the trip that ended 8 days ago with 2 open debts gets the
        // wrap-up. The old trip also has debts but is not picked.
        assertEquals(listOf(HomeKind.WrapUp, wrap, null, 8), focus(old, future, settled, wrap))
        assertEquals(listOf(HomeKind.Settled, settled, null, 6), focus(old, future, settled))
        // Once settled is celebrated, the future trip gets the countdown and the old trip with an
        // open debt becomes the banner.
        assertEquals(listOf(HomeKind.Countdown, future, old, 0), focus(old, future, settled, celebrated = setOf(settled.id)))
        // Settled needs a known zero: a trip whose debts are unknown is not celebrated.
        assertEquals(listOf(HomeKind.Countdown, future, null, 0), focus(future, settled, debts = emptyMap()))
        // With only the old trip, it is both the focus (through last) and the banner.
        assertEquals(listOf(HomeKind.NextTrip, old, old, 0), focus(old))
        assertEquals(listOf(HomeKind.FirstTrip, null, null, 0), focus())
    }
}
