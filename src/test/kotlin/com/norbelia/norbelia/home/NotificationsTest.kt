/*
 * The second user's expense gives the signed-in user a notice. The bell sheet lists two rows, and
 * mark-all sets readAt on every notification on the server. Tapping the expense notice closes the
 * sheet, opens expenses and makes its trip current.
 */
package com.norbelia.norbelia.home

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Notification
import org.junit.Assert.assertEquals
import org.junit.Test

/** The notifications sheet: list, mark all read, open one. */
class NotificationsTest : AppTest() {
    @Test fun listMarkAllReadAndOpenOne() {
        val me = standIn.signIn()
        val ali = server.user("09120000002", "ali")
        val trip = standIn.trip(me, ali)
        standIn.expense(ali, trip.id, me)
        standIn.trip(me, name = "yazd")
        launch()
        waitForTag("bell_button").tap()
        waitForText("ali: benzin")
        assertEquals(2, compose.onAllNodesWithTag("notification_row").fetchSemanticsNodes().size)

        compose.onNodeWithTag("notifications_mark_all").tap()
        // Polled, because the server is updated some time after the tap returns.
        waitFor {
            standIn.call<List<Notification>>(me, "GET", "v1/notifications").all { it.readAt != null }
        }
        // The expense notice opens its trip's expenses.
        compose.onNode(hasTestTag("notification_row") and hasText("ali: benzin", substring = true)).tap()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("notifications_sheet").fetchSemanticsNodes().isEmpty() }
        waitForText(text(R.string.expenses_title))
        waitFor { standIn.call<Me>(me, "GET", "v1/me").currentTripId == trip.id }
    }
}
