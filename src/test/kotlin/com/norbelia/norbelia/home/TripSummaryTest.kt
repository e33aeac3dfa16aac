/*
 * Drives the app from the trip history into the summary of an archived trip and checks both what
 * the summary offers and what it changes on the server. Each test first builds its data on
 * `server` through `standIn`: a signed-in user, a trip "gilan" set in the past and then archived,
 * and a second trip "yazd". It then launches, opens the full trip list and taps the gilan row. One
 * test follows the recap to the expenses and expects gilan to become the current trip. The other
 * reopens the trip and expects it to be active again.
 */
package com.norbelia.norbelia.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Trip
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** A past trip's summary: its recap and my summary, then its expenses; reopening it. */
class TripSummaryTest : AppTest() {
    @Test fun recapAndMySummaryThenExpenses() {
        val me = standIn.signIn()
        val ali = server.user("09120000002", "ali")
        // The trip starts six days back and lasts two days, so all of its dates lie before today.
        val gilan = standIn.trip(me, ali, name = "gilan", start = LocalDate.now().minusDays(6), days = 2)
        standIn.expense(ali, gilan.id, me)
        server.archiveTrip(gilan.id)
        standIn.trip(me, name = "yazd")
        launch()
        waitForTag("see_all_trips").tap()
        waitForTag("history_row")
        // The row is matched on a substring together with a click action, so the tap lands on the
        // clickable row and not on a nested text node.
        compose.onNode(hasText("gilan", substring = true) and hasClickAction()).tap()
        waitForTag("summary_card")
        waitForText(text(R.string.summary_owe_to, "ali"))
        // Two members and one expense in the recap.
        for (count in listOf("۲", "۱")) compose.onNode(hasText(count) and hasAnyAncestor(hasTestTag("summary_card"))).assertExists()
        waitForText(text(R.string.summary_see_expenses)).tap()
        waitForText(text(R.string.expenses_title))
        // This is polled because the current trip changes on the server only after the app's own
        // call.
        waitFor { standIn.call<Me>(me, "GET", "v1/me").currentTripId == gilan.id }
    }

    @Test fun reopenGoesBackHome() {
        val me = standIn.signIn()
        val gilan = standIn.trip(me, name = "gilan", start = LocalDate.now().minusDays(6), days = 2)
        server.archiveTrip(gilan.id)
        standIn.trip(me, name = "yazd")
        launch()
        waitForTag("see_all_trips").tap()
        waitForTag("history_row")
        compose.onNode(hasText("gilan", substring = true) and hasClickAction()).tap()
        waitForTag("summary_reopen").tap()
        // Waits for the summary to leave the screen first, so the home title found next cannot
        // come from a screen still standing behind it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("summary_card")).fetchSemanticsNodes().isEmpty() }
        waitForTag("home_title")
        assertEquals(Trip.Status.active, standIn.call<Trip>(me, "GET", "v1/trips/${gilan.id}").status)
    }
}
