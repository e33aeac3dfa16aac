/*
 * Tests the polls tool against the polls API. poll creates a poll as a member with a deadline some
 * hours ahead, and vote picks options by their label. polls and mine read the current state back
 * as me. moveServerClock shifts the server's idea of now, which is how polls are pushed past their
 * deadlines. On screen, option rows are found by the start of their content description, and
 * selection is read from semantics. The tests cover the open and decided sections, live refresh,
 * creating a poll from the sheet, server refusals, single and multiple choice voting, who may
 * close a poll early, and adding a sole winner to the plan.
 */
package com.norbelia.norbelia.tools

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollCreate
import com.norbelia.norbelia.data.api.models.PollVote
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PollsTest : ToolsTest() {
    /**
     * multiple.takeIf { it } sends null for a single-choice poll, so multiple is only set when it
     * is true.
     */
    private fun poll(user: UUID, question: String, vararg options: String, hours: Long = 24, multiple: Boolean = false) =
        standIn.call<Poll>(user, "POST", "v1/trips/${trip.id}/polls",
            standIn.body(PollCreate(question, options.toList(), OffsetDateTime.now().plusHours(hours), multiple.takeIf { it })))

    /**
     * Each label maps to the first option carrying it. An unknown label makes first throw
     * NoSuchElementException.
     */
    private fun vote(user: UUID, p: Poll, vararg labels: String) =
        post(user, "v1/polls/${p.id}/vote", standIn.body(PollVote(optionIds = labels.map { l -> p.options.first { it.label == l }.id })))

    private fun polls() = standIn.call<List<Poll>>(me, "GET", "v1/trips/${trip.id}/polls")

    /**
     * Reads a fresh copy of poll p and returns, in option order, the labels of the options in my
     * votes. A null myVotes counts as no votes.
     */
    private fun mine(p: Poll) = polls().first { it.id == p.id }.let { q -> q.options.filter { it.id in q.myVotes.orEmpty() }.map { it.label } }

    /** An option row of an open poll, found by its label whatever its count. */
    private fun option(label: String) =
        compose.onAllNodes(hasContentDescription(text(R.string.polls_option_votes, label, "\u0000").substringBefore("\u0000"), substring = true))[0]

    /**
     * option formats the description with a NUL placeholder as the count and cuts at it, so the
     * prefix matches a row whatever its count. A row with no Selected property counts as not
     * chosen.
     */
    private fun chosen(label: String) = option(label).fetchSemanticsNode().config.getOrNull(SemanticsProperties.Selected) == true

    private fun moveServerClock(hours: Long) {
        // Only the server's clock moves, to UTC now plus the given hours. The app keeps its own
        // clock, so the two disagree on the deadlines.
        server.clock = { OffsetDateTime.now(ZoneOffset.UTC).plusHours(hours) }
    }

    @Test fun openAndDecidedPollsLiveRefreshAndTheDecidedFold() {
        members()
        val lunch = poll(ali, "lunch?", "rice", "soup", hours = 1)
        vote(ali, lunch, "rice")
        poll(ali, "dinner?", "pizza", "kebab", hours = 48)
        // lunch ends in one hour and dinner in 48. Moving the server two hours ahead decides lunch
        // and leaves dinner open.
        moveServerClock(2)
        openTool(R.string.services_polls)
        waitForText(text(R.string.polls_section_decided))
        compose.onNodeWithText(text(R.string.polls_section_open)).assertExists()
        // Two polls exist, but only one poll_card node is present, on the open side.
        compose.onAllNodesWithTag("poll_card").assertCountEquals(1)
        // The decided card folds its loser away, once, and remembers that it did.
        waitForTag("poll_result")
        // soup got no votes, so it is the option folded away. The wait allows up to ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("soup").fetchSemanticsNodes().isEmpty() }
        // The fold is stored in the polls shared preferences as a set of poll ids under folded,
        // holding lunch alone.
        assertEquals(setOf(lunch.id.toString()), context.getSharedPreferences("polls", 0).getStringSet("folded", null))
        // The new poll is posted only once the server sees the trip subscribed, so it can reach
        // the screen as a live update.
        waitFor { server.subscribed(trip.id) }
        poll(ali, "tea?", "yes", "no")
        waitForText("tea?")
    }

    @Test fun createAPollWhileARefusedDraftKeepsTheSheetOpen() {
        members()
        openTool(R.string.services_polls)
        waitForTag("polls_create_empty").performClick()
        compose.onNodeWithTag("poll_question").performTextInput("dinner?")
        compose.onNodeWithTag("poll_option_0").performTextInput("pizza")
        // A blank second option disables submit. The next performTextInput appends kebab to those
        // spaces, and the saved label is trimmed to kebab.
        compose.onNodeWithTag("poll_option_1").performTextInput("  ")
        compose.onNodeWithTag("poll_submit").assertIsNotEnabled()
        compose.onNodeWithTag("poll_option_1").performTextInput("kebab")
        compose.onNodeWithTag("poll_add_option").performClick()
        compose.onNodeWithTag("poll_option_2").performTextInput("soup")
        compose.onNodeWithTag("poll_multiple").performClick()
        compose.onNodeWithText(text(R.string.poll_deadline_three_days)).performClick()
        compose.onNodeWithTag("create_poll_sheet").assertExists()
        compose.onNodeWithTag("poll_submit").performClick()
        gone("create_poll_sheet")
        waitForTag("poll_card")
        val p = polls().single()
        assertEquals(listOf("pizza", "kebab", "soup"), p.options.map { it.label })
        assertEquals(true, p.multiple)
        // toHours truncates the duration. A three-day deadline measured a little after creation
        // gives 71, and the range 70..72 leaves room for timing.
        val hours = java.time.Duration.between(OffsetDateTime.now(), p.endsAt).toHours()
        assertTrue("$hours", hours in 70..72)
    }

    @Test fun aPollTheServerRefusesShowsTheFailureInTheOpenSheet() {
        members()
        // The poll's deadline is set from the app's clock. If it lies less than 48 hours ahead, it
        // is already past by the server's clock.
        moveServerClock(48)
        openTool(R.string.services_polls)
        waitForTag("polls_create_empty").performClick()
        compose.onNodeWithTag("poll_question").performTextInput("dinner?")
        compose.onNodeWithTag("poll_option_0").performTextInput("pizza")
        compose.onNodeWithTag("poll_option_1").performTextInput("kebab")
        compose.onNodeWithTag("poll_submit").performClick()
        waitForText(text(R.string.poll_create_failed))
        compose.onNodeWithTag("create_poll_sheet").assertExists()
    }

    @Test fun voteChangeTheVoteAndSeeAnotherMembersVote() {
        members()
        val p = poll(ali, "dinner?", "pizza", "kebab")
        openTool(R.string.services_polls)
        waitForText(text(R.string.polls_hint_vote))
        option("pizza").performClick()
        waitFor { mine(p) == listOf("pizza") }
        waitForText(text(R.string.polls_hint_change))
        // In a single-choice poll, tapping another option replaces the vote instead of adding a
        // second one.
        option("kebab").performClick()
        waitFor { mine(p) == listOf("kebab") }
        vote(ali, p, "kebab")
        // ali's vote plus mine give kebab the count ۲ in its row's description.
        waitFor { described(text(R.string.polls_option_votes, "kebab", "۲")).fetchSemanticsNodes().isNotEmpty() }
        // Past its deadline the vote is refused and the poll moves to the decided ones.
        moveServerClock(48)
        option("pizza").performClick()
        waitForText(text(R.string.polls_failed))
        waitForTag("poll_decided")
    }

    @Test fun aMultipleChoiceVoteTogglesEachOption() {
        members()
        val p = poll(ali, "snacks?", "nuts", "fruit", multiple = true)
        openTool(R.string.services_polls)
        waitForText(text(R.string.polls_hint_multiple))
        // In a multiple-choice poll each tap toggles one option, and mine lists the votes in
        // option order, not in tap order.
        option("nuts").performClick()
        waitFor { chosen("nuts") }
        option("fruit").performClick()
        waitFor { chosen("fruit") }
        assertEquals(listOf("nuts", "fruit"), mine(p))
        option("nuts").performClick()
        waitFor { mine(p) == listOf("fruit") }
    }

    @Test fun onlyTheCreatorCanCloseEarlyInATripOwnedByAnother() {
        // With aliOwns, ali owns the trip and me is a plain member who created only dinner.
        members(aliOwns = true)
        poll(ali, "lunch?", "rice", "soup")
        val dinner = poll(me, "dinner?", "pizza", "kebab")
        openTool(R.string.services_polls)
        waitFor { compose.onAllNodesWithTag("poll_card").fetchSemanticsNodes().size == 2 }
        // Only dinner, the poll me created, offers close.
        compose.onAllNodesWithTag("poll_close").assertCountEquals(1)
        compose.onNodeWithTag("poll_close").performClick()
        waitForText(text(R.string.polls_close_yes)).performClick()
        waitFor { polls().first { it.id == dinner.id }.closedAt != null }
        waitForTag("poll_decided")
    }

    @Test fun theTripOwnerClosesAMembersPoll() {
        members()
        // Here me owns the trip, so the close button shows on a poll that ali created.
        val p = poll(ali, "lunch?", "rice", "soup")
        openTool(R.string.services_polls)
        waitForTag("poll_close").performClick()
        waitForText(text(R.string.polls_close_yes)).performClick()
        waitFor { polls().single().closedAt != null }
        // Closing keeps the poll under the same id instead of removing it.
        assertEquals(p.id, polls().single().id)
    }

    @Test fun addTheSoleWinnerToThePlan() {
        members()
        val dinner = poll(ali, "dinner?", "pizza", "kebab")
        // dinner closes with pizza as its only vote. lunch closes tied at one vote each, so only
        // dinner offers add to plan.
        vote(ali, dinner, "pizza")
        post(ali, "v1/polls/${dinner.id}/close")
        val lunch = poll(ali, "lunch?", "rice", "soup")
        vote(ali, lunch, "rice")
        vote(me, lunch, "soup")
        post(ali, "v1/polls/${lunch.id}/close")
        openTool(R.string.services_polls)
        waitForTag("poll_add_to_plan")
        compose.onAllNodesWithTag("poll_add_to_plan").assertCountEquals(1)
        compose.onNodeWithTag("poll_add_to_plan").performClick()
        waitForTag("poll_added_to_plan")
        // The plan item created from the winner takes the winning label as its title.
        assertEquals(listOf("pizza"), standIn.call<List<PlanItem>>(me, "GET", "v1/trips/${trip.id}/plan-items").map { it.title })
    }
}
