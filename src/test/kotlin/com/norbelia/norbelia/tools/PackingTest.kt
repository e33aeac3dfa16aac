/*
 * Tests the packing tool against the server's packing-items API. add creates an item as a given
 * member and can then mark it checked, and items reads the trip's list back as me. Each test opens
 * the tool from the tools sheet and compares what the screen shows with what the server stores.
 * The tests cover which items the shared and personal tabs show, adding and deleting through the
 * UI, toggling a check with its failure case, and posting the shared list to chat.
 */
package com.norbelia.norbelia.tools

import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PackingCreate
import com.norbelia.norbelia.data.api.models.PackingItem
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

class PackingTest : ToolsTest() {
    private fun add(user: UUID, title: String, personal: Boolean = false, checked: Boolean = false): PackingItem {
        // personal.takeIf { it } turns false into null. A shared item is therefore created with
        // personal as null, and only a personal item carries true.
        val item = standIn.call<PackingItem>(user, "POST", "v1/trips/${trip.id}/packing-items", standIn.body(PackingCreate(title, personal.takeIf { it })))
        // Checking is a separate PATCH sent as the same user, so checkedBy names that user, which
        // the checked-by text in the first test relies on.
        if (checked) server.asUser(user, "PATCH", "v1/packing-items/${item.id}", """{"checked":true}""")
        return item
    }

    private fun items() = standIn.call<List<PackingItem>>(me, "GET", "v1/trips/${trip.id}/packing-items")

    /**
     * Finds rows whose content description equals the title exactly; callers take [0] for the
     * first match.
     */
    private fun row(title: String) = described(title)

    @Test fun sharedAndPersonalListsWithProgress() {
        members()
        add(ali, "tent", checked = true)
        add(ali, "lamp")
        add(ali, "ali-socks", personal = true)
        add(me, "my-socks", personal = true)
        openTool(R.string.services_packing)
        waitForText(text(R.string.packing_checked_by, "ali"))
        // In the shared tab, tent is checked and lamp is not, giving one of two.
        compose.onNodeWithText(text(R.string.packing_ready, "۱", "۲")).assertExists()
        compose.onNodeWithText("lamp").assertExists()
        // Matching by substring catches both socks titles, so neither member's personal item may
        // show in the shared tab.
        compose.onAllNodesWithText("socks", substring = true).assertCountEquals(0)
        compose.onNodeWithText(text(R.string.packing_tab_personal)).performClick()
        waitForText("my-socks")
        // The personal tab holds only me's own unchecked item, zero of one; ali's personal item
        // stays hidden from me.
        compose.onNodeWithText(text(R.string.packing_ready, "۰", "۱")).assertExists()
        compose.onAllNodesWithText("tent").assertCountEquals(0)
        compose.onAllNodesWithText("ali-socks").assertCountEquals(0)
    }

    @Test fun addToEitherListDeleteAndABlankItemIsNotAdded() {
        members()
        openTool(R.string.services_packing)
        // Whitespace alone keeps the add button disabled. The performTextReplacement below then
        // replaces the blank text instead of appending to it.
        waitForTag("packing_new").performTextInput("   ")
        compose.onNodeWithTag("packing_add").assertIsNotEnabled()
        compose.onNodeWithTag("packing_new").performTextReplacement("tent")
        compose.onNodeWithTag("packing_add").performClick()
        waitFor { row("tent").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(text(R.string.packing_tab_personal)).performClick()
        compose.onNodeWithTag("packing_new").performTextReplacement("socks")
        compose.onNodeWithTag("packing_add").performClick()
        waitFor { row("socks").fetchSemanticsNodes().size == 1 }
        // Items come back in the order they were created, and only the one added from the personal
        // tab is personal.
        assertEquals(listOf("tent" to false, "socks" to true), items().map { it.title to it.personal })
        compose.onNodeWithText(text(R.string.packing_tab_shared)).performClick()
        waitForText("tent")
        // The delete control is found by a content description that includes the item's title.
        described(text(R.string.packing_delete, "tent"))[0].performClick()
        // The server is checked first. The row is only expected to vanish once the deletion is
        // stored.
        waitFor { items().size == 1 }
        assertEquals(listOf("socks"), items().map { it.title })
        waitFor { row("tent").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun checkAndUncheck() {
        members()
        val tent = add(ali, "tent")
        openTool(R.string.services_packing)
        waitFor { row("tent").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the row toggles the check, and the server records me as checkedBy even though
        // ali created the item.
        row("tent")[0].performClick()
        waitFor { items().single().checked }
        assertEquals(me, items().single().checkedBy)
        // The row's ToggleableState has to follow the server's checked flag, which makes the count
        // one of one.
        waitFor { row("tent").fetchSemanticsNodes()[0].config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        compose.onNodeWithText(text(R.string.packing_ready, "۱", "۱")).assertExists()
        row("tent")[0].performClick()
        waitFor { !items().single().checked }
        // The item is deleted directly on the server while the screen still shows it, so the next
        // tap's request fails and the failure text appears.
        server.asUser(ali, "DELETE", "v1/packing-items/${tent.id}")
        row("tent")[0].performClick()
        waitForText(text(R.string.packing_failed))
    }

    @Test fun shareTheSharedListToChat() {
        members()
        add(ali, "tent", checked = true)
        add(ali, "lamp")
        add(me, "socks", personal = true)
        openTool(R.string.services_packing)
        waitForTag("packing_share").performClick()
        waitForText(text(R.string.plan_share_confirm_yes)).performClick()
        waitFor { messages().isNotEmpty() }
        // Only shared items reach the chat: the personal socks are left out. After a heading line,
        // each item is listed in creation order with a checked or unchecked mark.
        assertEquals(listOf("لیست وسایل مشترک:\n✅ tent\n⬜ lamp"), messages())
    }
}
