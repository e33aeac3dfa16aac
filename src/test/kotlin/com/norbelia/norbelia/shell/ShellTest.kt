/*
 * Walks the signed-in shell: its tabs, the services sheet, the notifications, the history route
 * and the live message banner. `shows` tests for a tag without failing. `waitForTitle` waits for
 * the shared `screen_title` node to carry a given title. The first test makes an archived trip
 * "kish" and a current trip "shomal", then opens each part in turn, closing sheets with back, and
 * ends on kish's summary. The second test needs a loaded chat, a live subscription on the server,
 * an app put in front and a held Compose clock, in that order, to see the banner appear, time out
 * and open the chat.
 */
package com.norbelia.norbelia.shell

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.espresso.Espresso
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.MessageCreate
import org.junit.Test
import org.robolectric.annotation.Config

/** The signed-in shell: its tabs, sheets, routes and the new-message banner. */
@Config(qualifiers = "w411dp-h891dp")
class ShellTest : AppTest() {
    /**
     * Counts matching nodes instead of asserting, so it can sit inside `waitUntil` conditions.
     */
    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches the tag and the text together, so a title left over from the previous tab cannot
     * satisfy the wait.
     */
    private fun waitForTitle(title: Int) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasTestTag("screen_title") and hasText(text(title))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun tabsSheetsAndRoutesOpen() {
        val sara = standIn.signIn()
        val old = standIn.trip(sara, name = "kish")
        server.archiveTrip(old.id)
        standIn.trip(sara, name = "shomal")
        launch()
        waitForText("shomal")
        for ((tab, title) in listOf("tab_expenses" to R.string.expenses_title, "tab_chat" to R.string.chat_title, "tab_me" to R.string.settings_title)) {
            compose.onNodeWithTag(tab).performClick()
            waitForTitle(title)
            compose.onNodeWithTag(tab).assertIsSelected()
        }
        compose.onNodeWithTag("tab_services").performClick()
        waitForTag("services_sheet")
        waitForText(text(R.string.plan_title))
        Espresso.pressBack()
        // Uses the default `waitUntil` timeout, since closing the sheet needs no network.
        compose.waitUntil { !shows("services_sheet") }
        compose.onNodeWithTag("tab_home").performClick()
        waitForTag("bell_button").performClick()
        // The screen shows either the list or its empty state, depending on what the server holds.
        compose.waitUntil(10_000) { shows("notifications_list") || shows("notifications_empty") }
        Espresso.pressBack()
        compose.waitUntil { !shows("notifications_list") && !shows("notifications_empty") }
        // The history route, and from it the trip route of a past trip.
        waitForTag("see_all_trips").performScrollTo().performClick()
        waitForTitle(R.string.history_title)
        waitForTag("history_row").performClick()
        waitForTag("summary_card")
        // Kish is the only archived trip, so the one history row must open its summary.
        waitForText("kish")
    }

    @Test fun newMessageBannerOpensChat() {
        val sara = standIn.signIn()
        val ali = server.user("09120000002", "ali")
        val trip = standIn.trip(sara, ali)
        val app = launch()
        // The chat has loaded and the socket is up: the trip's messages come live.
        compose.onNodeWithTag("tab_chat").performClick()
        waitForText(text(R.string.chat_empty))
        compose.onNodeWithTag("tab_home").performClick()
        waitForTag("home_title")
        // Waits for the server to see the subscription, since a message posted before it would
        // reach no socket and show no banner.
        waitFor { server.subscribed(trip.id) }
        // Robolectric starts no manifest providers, so androidx.startup never attaches the process
        // lifecycle: the app is put in front by hand.
        app.onActivity { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.STARTED }
        // The banner counts down and puts itself away: the clock is held to watch it.
        compose.mainClock.autoAdvance = false
        // Ali posts through the server, not the UI, so the message reaches the app only over the
        // socket.
        fun say(body: String) {
            standIn.call<Message>(ali, "POST", "v1/trips/${trip.id}/messages", standIn.body(MessageCreate(body)))
            // With the clock held, each check steps one frame itself, or the banner would never
            // compose.
            compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); shows("message_banner") }
            compose.onNode(hasTestTag("message_banner") and hasText(body)).assertExists()
        }
        say("salam")
        // Five seconds pass the banner's countdown, and the unread dot stays to mark the message
        // as unseen.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithTag("message_banner").assertDoesNotExist()
        // Reads the unmerged tree, because the dot sits inside the chat tab's merged semantics.
        compose.onNodeWithTag("chat_unread_dot", useUnmergedTree = true).assertExists()
        say("koja?")
        compose.onNodeWithTag("message_banner").performClick()
        // The clock runs on its own again so that the navigation to the chat can settle.
        compose.mainClock.autoAdvance = true
        waitForTitle(R.string.chat_title)
        compose.onNodeWithTag("message_banner").assertDoesNotExist()
    }
}
