/*
 * Checks the tools sheet opened from the bottom bar. With a trip seeded with plan items, packing
 * items and a poll, the sheet must show each tool's counts. Opening a tool must leave the
 * previously selected tab in place, and back must return to it. Without a trip, the sheet must
 * offer a way home.
 */
package com.norbelia.norbelia.tools

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.PackingItem
import java.time.OffsetDateTime
import org.junit.Test

class ServicesTest : ToolsTest() {
    @Test fun theSheetCountsEachToolAndOpensOneOverTheCurrentTab() {
        members()
        val items = "v1/trips/${trip.id}"
        // Raw snake_case JSON bodies skip the model classes. One timed and one untimed plan item
        // give one of two.
        post(ali, "$items/plan-items", """{"title":"museum","day_index":0,"slot_start":0,"slot_end":0}""")
        post(ali, "$items/plan-items", """{"title":"cinema"}""")
        val tent = standIn.call<PackingItem>(ali, "POST", "$items/packing-items", """{"title":"tent"}""")
        // Checking tent and adding an unchecked lamp give one of two packed.
        server.asUser(ali, "PATCH", "v1/packing-items/${tent.id}", """{"checked":true}""")
        post(ali, "$items/packing-items", """{"title":"lamp"}""")
        post(ali, "$items/polls", """{"question":"dinner?","options":["pizza","kebab"],"ends_at":"${OffsetDateTime.now().plusDays(1)}"}""")
        launch()
        // The chat tab is selected first, so the test can see that opening a tool over it leaves
        // chat selected.
        waitForTag("tab_chat").performClick()
        waitForTag("tab_services").performClick()
        waitForText(text(R.string.services_plan_count, "۱", "۲"))
        compose.onNodeWithText(text(R.string.services_packing_count, "۱", "۲")).assertExists()
        compose.onNodeWithText(text(R.string.services_polls_count, "۱")).assertExists()
        compose.onNodeWithText(text(R.string.services_packing)).performClick()
        waitForTag("packing_new")
        compose.onNodeWithTag("tab_chat").assertIsSelected()
        // Back closes the tool alone, and chat remains the selected tab.
        Espresso.pressBack()
        gone("packing_new")
        compose.onNodeWithTag("tab_chat").assertIsSelected()
    }

    @Test fun withoutATripTheSheetSendsHome() {
        // Signs in without creating a trip, which is the case where the sheet offers the way home.
        standIn.signIn()
        launch()
        waitForTag("tab_me").performClick()
        waitForTag("tab_services").performClick()
        waitForText(text(R.string.services_no_trip_title))
        compose.onNodeWithTag("services_go_home").performClick()
        gone("services_sheet")
        compose.onNodeWithTag("tab_home").assertIsSelected()
    }
}
