/*
 * Calls the plain functions directly with literal inputs and compares exact results, without
 * launching the app or a server. The helpers r and poll keep those inputs short. Each test groups
 * the checks for one area, with edge cases such as nulls, zero totals, ties and out-of-range slots
 * placed next to the ordinary ones.
 */
package com.norbelia.norbelia.tools

import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollOption
import com.norbelia.norbelia.data.api.models.PollResult
import com.norbelia.norbelia.data.packing.packingSummary
import com.norbelia.norbelia.data.plan.PlanSchedule
import com.norbelia.norbelia.data.plan.SlotRange
import com.norbelia.norbelia.data.plan.planSummary
import com.norbelia.norbelia.data.plan.scheduleLabel
import com.norbelia.norbelia.data.plan.tapSlot
import com.norbelia.norbelia.data.plan.toggleSlot
import com.norbelia.norbelia.data.polls.PollsData
import com.norbelia.norbelia.data.polls.isClosed
import com.norbelia.norbelia.data.polls.planKey
import com.norbelia.norbelia.data.polls.pollPercent
import com.norbelia.norbelia.data.services.summarizeServices
import com.norbelia.norbelia.ui.polls.PollDeadline
import com.norbelia.norbelia.ui.polls.PollDraft
import com.norbelia.norbelia.ui.polls.soleWinner
import java.time.OffsetDateTime
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules beneath the tools: slots and schedule labels, poll drafts and results, progress counts. */
class RulesTest {
    private fun r(s: Int?, e: Int?) = SlotRange(s, e)

    @Test fun slotTapsBuildAndTrimARange() {
        // The known-time chips: extend from either edge, trim an edge, a lone slot stays.
        assertEquals(r(2, 2), toggleSlot(r(null, null), 2))
        // A slot just outside the range extends it from that side: (1,2) tapped at 0 becomes
        // (0,2), and tapped at 3 becomes (1,3).
        assertEquals(r(0, 2), toggleSlot(r(1, 2), 0))
        assertEquals(r(1, 3), toggleSlot(r(1, 2), 3))
        assertEquals(r(2, 2), toggleSlot(r(2, 2), 2))
        assertEquals(r(1, 3), toggleSlot(r(0, 3), 0))
        assertEquals(r(0, 2), toggleSlot(r(0, 3), 3))
        // Tapping an inner slot cuts the range to end there: (0,3) tapped at 1 gives (0,1).
        assertEquals(r(0, 1), toggleSlot(r(0, 3), 1))
        // The pickers: a first tap selects, the same tap clears, another spans, a wide range restarts.
        assertEquals(r(1, 1), tapSlot(r(null, 3), 1))
        assertEquals(r(null, null), tapSlot(r(1, 1), 1))
        assertEquals(r(0, 2), tapSlot(r(2, 2), 0))
        // A range already spanning several slots restarts at the tapped slot: (0,2) tapped at 3
        // gives (3,3).
        assertEquals(r(3, 3), tapSlot(r(0, 2), 3))
    }

    @Test fun scheduleLabelsAndTheSharedSummary() {
        // Day index 2 reads as day ۳, and a single slot gives a single slot name with no range.
        assertEquals("روز ۳ · عصر", scheduleLabel(PlanSchedule("a", 2, 2, 2)))
        assertEquals("روز ۱ · صبح تا ظهر", scheduleLabel(PlanSchedule("a", 0, 0, 1)))
        // There is no label without a day, without an end, or with an end of 4, past the last slot
        // index 3.
        assertNull(scheduleLabel(PlanSchedule("a", null, 0, 1)))
        assertNull(scheduleLabel(PlanSchedule("a", 0, 0, null)))
        assertNull(scheduleLabel(PlanSchedule("a", 0, 0, 4)))
        val items = listOf(
            PlanSchedule("walk", null, null, null),
            PlanSchedule("dinner", 1, 3, 3),
            PlanSchedule("museum", 1, 0, 1),
            PlanSchedule("lunch", 0, 1, 1),
        )
        // The summary sorts by day and then by start slot, whatever order the input has, and lists
        // untimed items last.
        assertEquals(
            "برنامه‌ی سفر:\n- روز ۱ · ظهر: lunch\n- روز ۲ · صبح تا ظهر: museum\n- روز ۲ · شب: dinner\n- walk (بدون زمان)",
            planSummary(items),
        )
    }

    @Test fun aPollDraftIsSentOnlyWithAQuestionAndTwoToSixOptions() {
        val now = OffsetDateTime.parse("2025-01-01T10:00:00Z")
        // Blank options are dropped and text is trimmed, leaving two real options, so the draft
        // can be sent.
        val draft = PollDraft(question = " dinner? ", options = listOf(" pizza ", " ", "kebab"))
        assertTrue(draft.canSubmit)
        val body = draft.copy(deadline = PollDeadline.DAY).toCreate(now)!!
        assertEquals("dinner?", body.question)
        assertEquals(listOf("pizza", "kebab"), body.options)
        // The DAY deadline is exactly 24 hours after the given now.
        assertEquals(now.plusHours(24), body.endsAt)
        // multiple left false goes out as null.
        assertNull(body.multiple)
        assertEquals(true, draft.copy(multiple = true).toCreate(now)!!.multiple)
        assertNull(draft.copy(question = "  ").toCreate(now))
        // pizza plus a blank leave a single option, under the two required, so no body is built.
        assertNull(draft.copy(options = listOf("pizza", "  ")).toCreate(now))
        // Seven options exceed the limit of six, even though they are all filled in.
        assertFalse(PollDraft(question = "q", options = List(7) { "o$it" }).canSubmit)
        // The editor keeps 2..6 fields.
        var six = PollDraft()
        // Six addOption calls stop at six fields, however many the default draft starts with.
        repeat(6) { six = six.addOption() }
        assertEquals(6, six.options.size)
        // Removing from the default draft stays at the floor of two fields.
        assertEquals(2, PollDraft().removeOption(0).options.size)
        assertEquals(listOf("a", "c"), PollDraft(options = listOf("a", "b", "c")).removeOption(1).options)
    }

    /**
     * Builds a poll with one option per vote count, labelled o0, o1 and so on, with a total equal
     * to the sum of the counts. It is closed now unless closed is false, and carries a result of
     * the given kind with empty text.
     */
    private fun poll(votes: List<Int>, kind: PollResult.Kind?, closed: Boolean = true) = Poll(
        UUID.randomUUID(), UUID.randomUUID(), "q", UUID.randomUUID(), OffsetDateTime.now(), votes.sum(),
        votes.mapIndexed { i, n -> PollOption(UUID.randomUUID(), "o$i", i, n, emptyList()) },
        closedAt = if (closed) OffsetDateTime.now() else null,
        result = kind?.let { PollResult(it, "") },
    )

    @Test fun theWinnerOfferedToThePlanAndTheShares() {
        // o1 holds the highest count, 3, under a win result.
        assertEquals("o1", soleWinner(poll(listOf(1, 3, 2), PollResult.Kind.win))?.label)
        assertNull(soleWinner(poll(listOf(3, 3, 1), PollResult.Kind.tie)))
        // A win result whose top counts are tied still offers no winner.
        assertNull(soleWinner(poll(listOf(3, 3), PollResult.Kind.win)))
        assertNull(soleWinner(poll(listOf(0, 0), PollResult.Kind.none)))
        assertNull(soleWinner(poll(listOf(2, 1), null, closed = false)))
        assertTrue(poll(listOf(1), null).isClosed)
        // A poll with a result counts as closed even without closedAt.
        assertTrue(poll(listOf(1), PollResult.Kind.win, closed = false).isClosed)
        assertFalse(poll(listOf(1), null, closed = false).isClosed)
        // 0 of 0 gives 0 instead of dividing by zero. 2 of 3 is 66.67, reported as 67.
        assertEquals(listOf(0, 67), listOf(0 to 0, 2 to 3).map { pollPercent(it.first, it.second) })
        // A winner already on the plan, whatever its spacing, is not offered again.
        val data = PollsData(UUID.randomUUID(), UUID.randomUUID(), false, emptyList(), planTitles = setOf(planKey(" Tea  house ")))
        assertTrue(data.isOnPlan("Tea house"))
        assertFalse(data.isOnPlan("Tea"))
    }

    @Test fun packingProgressAndToolCounts() {
        // An empty packing list gives zero done, zero total and zero percent.
        assertEquals(Triple(0, 0, 0), packingSummary(emptyList()).let { Triple(it.done, it.total, it.percent) })
        // 1 of 8 is 12.5 percent, reported as 12.
        assertEquals(12, packingSummary(listOf(true) + List(7) { false }).percent)
        // Day indexes with null for untimed items, packing checked flags, and a poll count give 2
        // of 3 scheduled, 1 of 2 checked, and 4 polls.
        val counts = summarizeServices(listOf(1, null, 2), listOf(true, false), 4)
        assertEquals(listOf(2, 3, 1, 2, 4), with(counts) { listOf(scheduled, planTotal, checked, packingTotal, polls) })
    }
}
