/*
 * Tests the plan tool. Items are created through the plan-items API, either with a day index plus
 * start and end slots or with no time at all. Timed items must appear as bars in a day-by-slot
 * chart, and untimed ones as chips in a list. Through the add and edit sheets, the tests pick days
 * and slot ranges, rename, reschedule, clear a time and delete. They also share the plan to chat,
 * check that a failed save keeps the sheet open, and check that the plan shows again after an app
 * restart. slots() reduces an item to dayIndex, slotStart and slotEnd so that results compare as
 * short lists.
 */
package com.norbelia.norbelia.tools

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.PlanItemCreate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

class PlanTest : ToolsTest() {
    /**
     * Creates the item as the given user; the UI tests compare their results against what this
     * returns.
     */
    private fun add(user: UUID, item: PlanItemCreate) =
        standIn.call<PlanItem>(user, "POST", "v1/trips/${trip.id}/plan-items", standIn.body(item))

    private fun items() = standIn.call<List<PlanItem>>(me, "GET", "v1/trips/${trip.id}/plan-items")

    private fun PlanItem.slots() = listOf(dayIndex, slotStart, slotEnd)

    /**
     * Clicks the first node whose content description is exactly label. The sheets expose their
     * day and slot chips this way.
     */
    private fun tap(label: String) = described(label)[0].performClick()

    @Test fun scheduleInTheChartAndUntimedItemsInTheList() {
        members()
        // Day index 1, shown as day ۲, covering slots 0 to 1; the untimed cinema below has no day
        // at all.
        val museum = add(ali, PlanItemCreate("museum", 1, 0, 1))
        add(ali, PlanItemCreate("cinema"))
        openTool(R.string.services_plan)
        waitForTag("plan_bar_${museum.id}").assertTextContains("museum")
        compose.onNodeWithText(text(R.string.plan_chart_title, "۳")).assertExists()
        // The bar covers day 2's morning and noon, so only those cells offer no add.
        assertEquals(listOf(false, false, true, true), (0..3).map { described(text(R.string.plan_add_cell, "۲", listOf("صبح", "ظهر", "عصر", "شب")[it])).fetchSemanticsNodes().isNotEmpty() })
        // An untimed item shows as a chip whose description joins its creator line and its title.
        assertEquals(1, described(text(R.string.plan_chip_by, "ali") + ": cinema").fetchSemanticsNodes().size)
    }

    @Test fun addWithADayAndSlotRangeOrFromAFreeCell() {
        members()
        openTool(R.string.services_plan)
        waitForTag("plan_add").performClick()
        compose.onNodeWithTag("plan_add_title").performTextInput("  ")
        compose.onNodeWithTag("plan_add_submit").assertIsNotEnabled()
        compose.onNodeWithTag("plan_add_title").performTextReplacement("museum")
        // Day ۲ is day index 1. Tapping the second slot and then the adjacent third one spans
        // slots 1 to 2, which the assertion below expects as 1, 1, 2.
        tap(text(R.string.plan_day, "۲"))
        tap("ظهر")
        tap("عصر")
        compose.onNodeWithTag("plan_add_submit").performClick()
        gone("plan_add_sheet")
        waitFor { items().size == 1 }
        assertEquals(listOf("museum", 1, 1, 2), items().single().let { listOf(it.title) + it.slots() })
        // A free cell starts at its own day and slot; a tap on the next slot stretches the range.
        waitForTag("plan_cell_2_2").performClick()
        waitForText(text(R.string.plan_day_slot, "۳", "عصر"))
        // plan_slot_3 lies next to the cell's slot 2, so tapping it widens the range to 2..3.
        compose.onNodeWithTag("plan_slot_3").performClick()
        compose.onNodeWithTag("plan_add_title").performTextInput("dinner")
        compose.onNodeWithTag("plan_add_submit").performClick()
        waitFor { items().size == 2 }
        assertEquals(listOf(2, 2, 3), items().single { it.title == "dinner" }.slots())
    }

    @Test fun aSecondAddWhileTheNoticeShowsClosesItsSheet() {
        members()
        openTool(R.string.services_plan)
        for (title in listOf("eram garden walk", "buy saffron")) {
            // Each pass opens a new sheet while the previous add's notice may still be showing.
            // The pass waits for the sheet to close and for the notice to exist.
            waitForTag("plan_add").performClick()
            compose.onNodeWithTag("plan_add_title").performTextInput(title)
            compose.onNodeWithTag("plan_add_submit").performClick()
            gone("plan_add_sheet")
            compose.onNodeWithTag("plan_notice").assertExists()
        }
        // The second title has to be saved exactly once, with no double submit.
        assertEquals(1, items().count { it.title == "buy saffron" })
    }

    @Test fun renameRescheduleUnscheduleAndRemove() {
        members()
        val item = add(ali, PlanItemCreate("museum", 0, 0, 0))
        openTool(R.string.services_plan)
        waitForTag("plan_bar_${item.id}").performClick()
        waitForTag("plan_edit_name").performTextReplacement("cinema")
        // Day ۳ is day index 2. The item starts on slot 0 alone: tapping slot 0 clears it, and
        // tapping the last slot selects that slot alone, which saves as 2, 3, 3.
        tap(text(R.string.plan_day, "۳"))
        tap("صبح")
        tap("شب")
        compose.onNodeWithTag("plan_edit_save").performClick()
        waitFor { items().single().title == "cinema" }
        assertEquals(listOf(2, 3, 3), items().single().slots())
        // Tapping the only chosen slot clears the time: saved, the item has no day left.
        waitForTag("plan_bar_${item.id}").performClick()
        waitForTag("plan_edit_save")
        tap("شب")
        compose.onNodeWithTag("plan_edit_save").performClick()
        waitFor { items().single().dayIndex == null }
        assertEquals(listOf(null, null, null), items().single().slots())
        // Without a day, the item now shows as a chip. The chip opens the same edit sheet, which
        // offers delete.
        waitForTag("plan_chip_${item.id}").performClick()
        waitForTag("plan_edit_delete").performClick()
        waitFor { items().isEmpty() }
        gone("plan_chip_${item.id}")
    }

    @Test fun shareThePlanToChat() {
        members()
        add(ali, PlanItemCreate("cinema"))
        add(ali, PlanItemCreate("museum", 1, 1, 2))
        openTool(R.string.services_plan)
        waitForTag("plan_share").performClick()
        waitForText(text(R.string.plan_share_confirm_yes)).performClick()
        waitFor { messages().isNotEmpty() }
        // museum was created second but is listed first: timed items come before untimed ones, and
        // the untimed one ends with a marker.
        assertEquals(listOf("برنامه‌ی سفر:\n- روز ۲ · ظهر تا عصر: museum\n- cinema (بدون زمان)"), messages())
    }

    @Test fun aFailedSaveKeepsTheSheetWithItsError() {
        members()
        val item = add(ali, PlanItemCreate("museum", 0, 0, 0))
        openTool(R.string.services_plan)
        waitForTag("plan_bar_${item.id}").performClick()
        // The item is deleted while its edit sheet is open, so saving sends a request for an item
        // that no longer exists.
        server.asUser(ali, "DELETE", "v1/plan-items/${item.id}")
        compose.onNodeWithTag("plan_edit_save").performClick()
        waitForText(text(R.string.plan_save_failed))
        compose.onNodeWithTag("plan_edit_sheet").assertExists()
    }

    @Test fun aRestartedAppOpensThePlanItCached() {
        members()
        val item = add(ali, PlanItemCreate("museum", 0, 0, 0))
        val app = openTool(R.string.services_plan)
        waitForTag("plan_bar_${item.id}")
        // close ends the first app instance. The second launch must still show the same item's
        // bar.
        app.close()
        openTool(R.string.services_plan)
        waitForTag("plan_bar_${item.id}")
    }
}
