/*
 * Tests the trip history screen. pastTrips seeds three trips through the API as two members and
 * archives one of them. It then launches the app and opens the full trip list. Each test checks
 * the rows, the recap counts, the order and the reopen action on that screen. kish is kept in a
 * field so that the reopen test can read its status back from the server after the tap.
 */
package com.norbelia.norbelia.tools

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Trip
import java.time.LocalDate
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryTest : ToolsTest() {
    /**
     * Set only by pastTrips, so a test that reads it without calling pastTrips first gets an
     * uninitialized-property error.
     */
    private lateinit var kish: Trip

    /** kish: archived, with a recap; qeshm: ended but still open; shomal: the current trip. */
    private fun pastTrips() {
        members()
        kish = standIn.trip(me, ali, name = "kish", start = LocalDate.now().minusDays(20))
        val path = "v1/trips/${kish.id}"
        // These three posts give kish one expense, one poll and one plan item, so each of its
        // recap counts reads one.
        post(me, "$path/expenses", standIn.body(ExpenseCreate("hotel", me, ExpenseCreate.SplitMode.equal, 300_000, listOf(me, ali))))
        post(ali, "$path/polls", """{"question":"dinner?","options":["pizza","kebab"],"ends_at":"${OffsetDateTime.now().plusDays(1)}"}""")
        post(ali, "$path/plan-items", """{"title":"beach"}""")
        server.archiveTrip(kish.id)
        // qeshm started ten days ago and stays open, while shomal gets no start date. Together
        // with the archived kish, these are the three kinds of trip the list has to tell apart.
        standIn.trip(me, ali, name = "qeshm", start = LocalDate.now().minusDays(10))
        standIn.trip(me, ali, name = "shomal")
        launch()
        waitForTag("see_all_trips").performScrollTo().performClick()
        // Waiting for kish means every test starts with the history list already loaded.
        waitForText("kish")
    }

    /**
     * Top edge of the node in root coordinates. A smaller value sits higher on screen, which is
     * what the order check compares.
     */
    private fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top

    @Test fun pastTripsNewestFirstWithTheirRecaps() {
        pastTrips()
        // The counts are passed as Persian digits, the form in which the screen renders them.
        waitForText(text(R.string.history_count_expenses, "۱"))
        compose.onNodeWithText(text(R.string.history_count_polls, "۱")).assertExists()
        compose.onNodeWithText(text(R.string.history_count_plan, "۱")).assertExists()
        // ali's half of the hotel is kish's one open debt; qeshm has none.
        compose.onNodeWithText(text(R.string.status_open_debts, "۱")).assertExists()
        compose.onNodeWithText(text(R.string.status_settled_short)).assertExists()
        compose.onAllNodesWithTag("history_row").assertCountEquals(2)
        // qeshm started ten days ago and kish twenty, so the later start has to sit above the
        // earlier one.
        assertTrue(top("qeshm") < top("kish"))
        // Only the archived trip can be reopened; the ended one is still open.
        compose.onAllNodesWithTag("history_reopen").assertCountEquals(1)
    }

    @Test fun reopenAnArchivedTrip() {
        pastTrips()
        // kish's button is the only reopen button, so onNodeWithTag finds exactly one node.
        compose.onNodeWithTag("history_reopen").performClick()
        gone("history_reopen")
        // After the tap, the server reports kish as active again and the history list shrinks to
        // qeshm alone.
        assertEquals(Trip.Status.active, standIn.call<Trip>(me, "GET", "v1/trips/${kish.id}").status)
        compose.onAllNodesWithTag("history_row").assertCountEquals(1)
    }
}
