/*
 * Unit tests for the expense draft and the money helpers, run with no UI and no server. ok is a
 * valid draft of 100 paid by a and shared by a, b and c. Each case copies it with one or two
 * fields changed to trip a single rule. The tests cover the order in which a draft reports its
 * problems, the equal and rest splits, seeding a draft from a saved expense, parsing toman amounts
 * and putting them into words, and when a trip closes.
 */
package com.norbelia.norbelia.expenses

import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Share
import com.norbelia.norbelia.domain.formatTomanWords
import com.norbelia.norbelia.domain.isTripClosed
import com.norbelia.norbelia.domain.parseTomanInput
import com.norbelia.norbelia.ui.expenses.ExpenseDraft
import com.norbelia.norbelia.ui.expenses.ExpenseProblem
import com.norbelia.norbelia.ui.expenses.draftOf
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules beneath the expense sheet and the tab: what a draft refuses, how it splits, amounts, the closing date. */
class ExpenseRulesTest {
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()
    private val c = UUID.randomUUID()
    private val ok = ExpenseDraft(title = "shaam", amountText = "100", payerId = a, selected = listOf(a, b, c))

    @Test fun draftRefusesWhatCannotBeSentInOrder() {
        // A blank title and an empty amount together report TITLE, so the title is checked before
        // the amount.
        assertEquals(ExpenseProblem.TITLE, ok.copy(title = "  ", amountText = "").problem)
        assertEquals(ExpenseProblem.AMOUNT, ok.copy(amountText = "0").problem)
        // Zero, and text with a non-digit in it, both count as a bad amount.
        assertEquals(ExpenseProblem.AMOUNT, ok.copy(amountText = "12a").problem)
        assertEquals(ExpenseProblem.PARTICIPANTS, ok.copy(selected = emptyList()).problem)
        // Shares typed while unequal are ignored once the split is equal again.
        assertNull(ok.copy(shareText = mapOf(a to "1")).problem)
        // Only a and b have shares, so c's missing share is reported and no total is checked yet.
        val unequal = ok.copy(unequal = true, shareText = mapOf(a to "50", b to "30"))
        assertEquals(ExpenseProblem.SHARE_MISSING, unequal.problem)
        // 50 + 30 + 30 = 110, which does not match the amount of 100.
        assertEquals(ExpenseProblem.SHARE_TOTAL, unequal.copy(shareText = unequal.shareText + (c to "30")).problem)
        assertNull(unequal.copy(shareText = unequal.shareText + (c to "20")).problem)
        // toCreate returns null while the draft still has a problem.
        assertNull(unequal.toCreate())
    }

    @Test fun equalSplitGivesTheLeftoverToTheFirstListed() {
        // 100 / 3 is 33 with 1 left over, and the leftover goes to a, the first one selected.
        assertEquals(mapOf(a to 34L, b to 33L, c to 33L), ok.equalShares())
        assertEquals(
            ExpenseCreate("shaam", a, ExpenseCreate.SplitMode.equal, 100, participants = listOf(a, b, c)),
            ok.copy(title = " shaam ").toCreate(),
        )
    }

    @Test fun restSplitFillsOnlyTheBlankShares() {
        // The amount is typed in Persian digits and still reads as 100.
        val draft = ok.copy(amountText = "۱۰۰", unequal = true, shareText = mapOf(a to "40"))
        // remaining is the amount less the typed shares: 100 − 40 = 60.
        assertEquals(60L, draft.remaining)
        assertTrue(draft.canSplitRest)
        // The 60 left over is split equally between the members with no share, b and c, at 30
        // each, and a's typed 40 is kept.
        val filled = draft.withRestSplit()
        assertEquals(mapOf(a to "40", b to "30", c to "30"), filled.shareText)
        assertFalse(filled.canSplitRest)
        assertEquals(
            ExpenseCreate("shaam", a, ExpenseCreate.SplitMode.unequal, 100, shares = listOf(Share(a, 40), Share(b, 30), Share(c, 30))),
            filled.toCreate(),
        )
        // Shares already over the total are left for SHARE_TOTAL to report.
        val over = ok.copy(unequal = true, shareText = mapOf(a to "120"))
        assertEquals(over, over.withRestSplit())
    }

    @Test fun editSeedsTheDraftFromTheSavedExpense() {
        val at = OffsetDateTime.now()
        val unequal = Expense(UUID.randomUUID(), UUID.randomUUID(), "hotel", 100, b, Expense.SplitMode.unequal, a, at, listOf(Share(a, 70), Share(c, 30)))
        val draft = draftOf(unequal)
        // The draft takes payer b, sets unequal to true, takes its selection from the shares in
        // their order, and holds each share as text.
        assertEquals(ExpenseDraft("hotel", "100", b, true, listOf(a, c), mapOf(a to "70", c to "30")), draft)
        assertEquals(ExpenseCreate("hotel", b, ExpenseCreate.SplitMode.unequal, 100, shares = unequal.shares), draft.toCreate())
        val equal = draftOf(unequal.copy(splitMode = Expense.SplitMode.equal))
        assertFalse(equal.unequal)
        // An equal expense gives no share text.
        assertTrue(equal.shareText.isEmpty())
    }

    @Test fun typedAmountsAndAmountsInWords() {
        // Persian digits with the Arabic thousands separator, and Latin digits with commas and
        // surrounding spaces, both parse.
        assertEquals(1_250_000L, parseTomanInput("۱٬۲۵۰٬۰۰۰"))
        assertEquals(1_250_000L, parseTomanInput(" 1,250,000 "))
        // A minus sign and an empty string are both rejected with null.
        assertNull(parseTomanInput("-5"))
        assertNull(parseTomanInput(""))
        assertEquals("صفر تومان", formatTomanWords(0))
        assertEquals("دویست و پانزده تومان", formatTomanWords(215))
        assertEquals("یک میلیون و دویست و پنجاه هزار تومان", formatTomanWords(1_250_000))
        assertEquals("دو هزار میلیارد تومان", formatTomanWords(2_000_000_000_000))
    }

    @Test fun tripClosesFourteenDaysAfterItsLastDay() {
        val start = LocalDate.of(2025, 3, 1) // 3 days: last day 3 March
        // Fourteen days after the last day the trip is still open; one day more and it is closed.
        assertFalse(isTripClosed(start, 3, LocalDate.of(2025, 3, 17)))
        assertTrue(isTripClosed(start, 3, LocalDate.of(2025, 3, 18)))
    }
}
