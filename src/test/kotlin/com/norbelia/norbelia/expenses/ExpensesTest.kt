package com.norbelia.norbelia.expenses

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Expense
import com.norbelia.norbelia.data.api.models.ExpenseCreate
import com.norbelia.norbelia.data.api.models.Payment
import com.norbelia.norbelia.data.api.models.PaymentCreate
import com.norbelia.norbelia.data.api.models.Share
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.formatAmount
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The expenses tab's jobs as a member meets them: sara (signed in), ali and reza share a trip where
 * ali paid 300 for all three and sara paid 90 for herself and reza, so sara owes ali 100, reza owes
 * ali 100 and reza owes sara 45 (simplified: reza pays ali 145, sara pays ali 55).
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExpensesTest : AppTest() {
    private lateinit var me: UUID
    private lateinit var ali: UUID
    private lateinit var reza: UUID
    private lateinit var trip: Trip

    /**
     * With expenses left on, adds ali's 300 for all three and me's 90 for me and reza, which give
     * the debts in the class comment; start can move the trip back for the closed-trip case.
     */
    private fun setUpTrip(expenses: Boolean = true, start: LocalDate = LocalDate.now()) {
        me = standIn.signIn()
        ali = server.user("09120000002", "ali")
        reza = server.user("09120000003", "reza")
        trip = standIn.trip(me, ali, reza, start = start)
        if (!expenses) return
        add(ali, "shaam", 300, me, ali, reza)
        add(me, "benzin", 90, me, reza)
    }

    /**
     * Posts an equal-split expense paid by by and shared among the given members, and returns what
     * the server saved.
     */
    private fun add(by: UUID, title: String, amount: Long, vararg among: UUID) = standIn.call<Expense>(
        by, "POST", "v1/trips/${trip.id}/expenses",
        standIn.body(ExpenseCreate(title, by, ExpenseCreate.SplitMode.equal, amount, participants = among.toList())),
    )

    /**
     * by is only the caller, so a test can record a payment between any two members.
     */
    private fun pay(by: UUID, from: UUID, to: UUID, amount: Long) =
        standIn.call<Payment>(by, "POST", "v1/trips/${trip.id}/payments", standIn.body(PaymentCreate(from, to, amount)))

    /**
     * Launches the app, switches to the expenses tab and waits for the given text, so every test
     * starts with the list loaded.
     */
    private fun openTab(first: String = "shaam") {
        launch()
        waitForTag("tab_expenses").performClick()
        waitForText(first)
    }

    private fun line(from: String, to: String) = text(R.string.expenses_debt_line, from, to)
    private fun expenses() = standIn.call<List<Expense>>(me, "GET", "v1/trips/${trip.id}/expenses")
    private fun payments() = standIn.call<List<Payment>>(me, "GET", "v1/trips/${trip.id}/payments")
    /**
     * Matches the text only under a node with the tag, so a line in the payments list cannot
     * satisfy a check on the debts.
     */
    private fun inside(tag: String, text: String) = hasText(text) and hasAnyAncestor(hasTestTag(tag))
    /**
     * Waits up to ten seconds until nothing matches, for content that disappears after a server
     * round trip.
     */
    private fun gone(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
    private fun shows(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test fun ledgerDebtsAndPaymentsShowAndFollowOtherMembers() {
        setUpTrip()
        // reza pays ali 40, so reza's 100 to ali shows as 60.
        pay(reza, reza, ali, 40)
        openTab()
        waitForText("benzin")
        // Waits for the debts to be drawn, because the loop below checks each line only once.
        shows(inside("expenses_debts", line("sara", "ali")))
        // 300 split three ways leaves 100 owed to ali by each of the others, 90 split two ways
        // leaves 45 owed by reza to sara, and reza's 100 less the 40 he paid is 60.
        for ((from, to, amount) in listOf(Triple("sara", "ali", 100L), Triple("reza", "ali", 60L), Triple("reza", "sara", 45L))) {
            compose.onNode(inside("expenses_debts", line(from, to))).assertExists()
            compose.onNode(inside("expenses_debts", formatAmount(amount))).assertExists()
        }
        compose.onNode(inside("expenses_payments", line("reza", "ali"))).assertExists()
        compose.onNode(inside("expenses_payments", formatAmount(40))).assertExists()
        // Another member's expense reaches the open tab through the realtime feed.
        waitFor { server.subscribed(trip.id) }
        // 60 split between ali and reza is 30 each, and that 30 is the amount then looked for
        // among the debts.
        add(reza, "nahar", 60, ali, reza)
        waitForText("nahar")
        shows(inside("expenses_debts", formatAmount(30)))
    }

    @Test fun addTheFirstExpenseSplitEquallyAmongChosenMembers() {
        setUpTrip(expenses = false)
        openTab(text(R.string.expenses_empty_title))
        compose.onNodeWithText(text(R.string.expenses_add_first)).performClick()
        compose.onNodeWithTag("new_expense_title").performTextInput("nahar")
        compose.onNodeWithTag("new_expense_amount").performTextInput("120")
        // Clicking reza takes him out of the selection, so every member starts selected and the
        // 120 splits between me and ali.
        compose.onNodeWithContentDescription("reza").performScrollTo().performClick()
        compose.onNodeWithTag("new_expense_submit").performScrollTo().performClick()
        gone(hasTestTag("new_expense_sheet"))
        waitForText("nahar")
        val saved = expenses().single { it.title == "nahar" }
        assertEquals(listOf(Share(me, 60), Share(ali, 60)), saved.shares)
    }

    @Test fun unequalSharesThatMissTheTotalKeepTheSheetOpen() {
        setUpTrip()
        openTab()
        compose.onNodeWithTag("expenses_add").performClick()
        compose.onNodeWithTag("new_expense_title").performTextInput("hotel")
        compose.onNodeWithTag("new_expense_amount").performTextInput("300")
        compose.onNodeWithText(text(R.string.new_expense_unequal)).performClick()
        // The share inputs are found as editable text nodes; shares[2] to shares[4] are taken as
        // the three members' fields, after title and amount.
        val shares = compose.onAllNodes(hasSetTextAction())
        shares[2].performTextInput("100")
        // 100 + 100 with one share still blank shows the missing-share problem.
        shares[3].performTextInput("100")
        compose.onNodeWithText(text(R.string.new_expense_problem_share_missing)).assertExists()
        // 250 against 300 shows the total problem.
        shares[4].performTextInput("50")
        compose.onNodeWithText(text(R.string.new_expense_problem_share_total)).assertExists()
        // The submit button is disabled, so the click does nothing: the sheet stays open and the
        // server has no hotel.
        compose.onNodeWithTag("new_expense_submit").performScrollTo().assertIsNotEnabled().performClick()
        compose.onNodeWithTag("new_expense_sheet").assertExists()
        assertTrue(expenses().none { it.title == "hotel" })
        // Replacing 50 with 100 brings the total to 300, and the draft can be submitted.
        shares[4].performTextReplacement("100")
        compose.onNodeWithTag("new_expense_submit").performScrollTo().performClick()
        gone(hasTestTag("new_expense_sheet"))
        assertEquals(listOf(Share(me, 100), Share(ali, 100), Share(reza, 100)), expenses().single { it.title == "hotel" }.shares)
    }

    @Test fun editAnExpenseThenDeleteItAndUndo() {
        setUpTrip()
        openTab()
        compose.onNode(hasTestTag("expense_row") and hasText("benzin")).performClick()
        waitForText(text(R.string.expense_edit_title))
        compose.onNodeWithTag("new_expense_title").performTextReplacement("sukht")
        compose.onNodeWithTag("new_expense_submit").performScrollTo().performClick()
        gone(hasTestTag("new_expense_sheet"))
        waitForText("sukht")
        // The edit replaced benzin rather than adding a second expense.
        assertEquals(listOf("shaam", "sukht"), expenses().map { it.title }.sorted())

        compose.onNode(hasTestTag("expense_row") and hasText("sukht")).performClick()
        compose.onNodeWithTag("expense_delete").performScrollTo().performClick()
        compose.onNodeWithTag("expense_delete_yes").performScrollTo().performClick()
        // The server loses the expense right away, while the undo bar offers to bring it back.
        waitForTag("expense_undo_bar")
        gone(hasText("sukht"))
        assertEquals(listOf("shaam"), expenses().map { it.title })
        compose.onNodeWithTag("expense_undo_button").performClick()
        waitForText("sukht")
        // Undo restores it on the server too; the count is polled, since the row can reappear
        // before the server has both expenses.
        waitFor { expenses().size == 2 }
    }

    @Test fun settleADebtUndoItAndRevertAnOlderPayment() {
        setUpTrip()
        // reza's 45 to sara is already paid, leaving sara owing ali 100 and reza owing ali 100.
        pay(reza, reza, me, 45)
        openTab()
        shows(inside("expenses_payments", line("reza", "sara")))
        // Only sara's own debt can be settled by her.
        assertEquals(2, compose.onAllNodesWithTag("settle_button").fetchSemanticsNodes().size)
        // isEnabled picks sara's debt out of the two settle buttons.
        compose.onNode(hasTestTag("settle_button") and isEnabled()).performScrollTo().performClick()
        waitForTag("undo_bar")
        gone(inside("expenses_debts", line("sara", "ali")))
        // Settling records a payment of the full 100 from me to ali.
        assertTrue(payments().any { it.fromUser == me && it.toUser == ali && it.amount == 100L })
        compose.onNodeWithTag("undo_button").performClick()
        shows(inside("expenses_debts", line("sara", "ali")))
        // Undo removes that payment and leaves only reza's 45.
        assertEquals(listOf(45L), payments().map { it.amount })

        // Reverting the 45 payment brings back reza's debt to sara and leaves no payments.
        compose.onNodeWithTag("payment_revert").performScrollTo().performClick()
        compose.onNodeWithTag("revert_yes").performClick()
        shows(inside("expenses_debts", line("reza", "sara")))
        assertTrue(payments().isEmpty())
    }

    @Test fun aTripClosedTwoWeeksAgoIsReadOnly() {
        // A start 20 days back is expected to put the trip past its closing day, so the tab shows
        // the closed note and no add button or rows.
        setUpTrip(start = LocalDate.now().minusDays(20))
        openTab()
        waitForTag("expenses_closed_note")
        compose.onNodeWithTag("expenses_add").assertDoesNotExist()
        compose.onNodeWithTag("expense_row").assertDoesNotExist()
    }

    @Test fun simplifyDebtsTurnsOnAndOffForTheTrip() {
        setUpTrip()
        openTab()
        compose.onNodeWithTag("simplify_info").performScrollTo().performClick()
        waitForTag("simplify_dialog")
        Espresso.pressBack()
        gone(hasTestTag("simplify_dialog"))
        shows(inside("expenses_debts", line("reza", "sara")))
        // Net balances are ali +200, sara −55 (owes 100, is owed 45) and reza −145, so the
        // simplified debts are reza to ali 145 and sara to ali 55, and the reza to sara line goes
        // away.
        compose.onNodeWithTag("simplify_switch").performScrollTo().performClick()
        gone(inside("expenses_debts", line("reza", "sara")))
        compose.onNode(inside("expenses_debts", formatAmount(145))).assertExists()
        compose.onNode(inside("expenses_debts", formatAmount(55))).assertExists()
        compose.onNode(inside("expenses_debts", line("sara", "ali"))).assertExists()
        // The switch is saved on the trip on the server, not only on screen.
        assertTrue(standIn.call<Trip>(me, "GET", "v1/trips/${trip.id}").simplifyDebts)
        compose.onNodeWithTag("simplify_switch").performClick()
        shows(inside("expenses_debts", line("reza", "sara")))
        // With simplify off again, the two 100 debts to ali return beside reza's 45 to sara.
        compose.onAllNodes(inside("expenses_debts", formatAmount(100))).assertCountEquals(2)
        assertTrue(!standIn.call<Trip>(me, "GET", "v1/trips/${trip.id}").simplifyDebts)
    }
}
