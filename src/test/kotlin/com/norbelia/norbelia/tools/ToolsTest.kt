package com.norbelia.norbelia.tools

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.Trip
import java.util.UUID
import org.robolectric.annotation.Config

/** The trip tools as sara meets them: a trip shared with ali, then the tools sheet from the bottom bar. */
@Config(qualifiers = "w411dp-h891dp")
abstract class ToolsTest : AppTest() {
    lateinit var me: UUID
    lateinit var ali: UUID
    lateinit var trip: Trip

    /** sara signed in; the trip is hers (or [aliOwns] it) and both are members. */
    fun members(aliOwns: Boolean = false) {
        me = standIn.signIn()
        ali = server.user("09120000002", "ali")
        trip = if (aliOwns) standIn.trip(ali, me) else standIn.trip(me, ali)
    }

    /** Launches the app and opens the tool whose tile reads [label] from the tools sheet. */
    fun openTool(label: Int) = launch().also { fromSheet(label) }

    /** Opens the tools sheet from the bottom bar and taps the tile that reads [label]. */
    fun fromSheet(label: Int) {
        waitForTag("tab_services").performClick()
        // Home may show the same words (e.g. its polls card): the tile is the one in the sheet.
        val tile = hasText(text(label)) and hasAnyAncestor(hasTestTag("services_sheet"))
        compose.waitUntil(10_000) { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tile).performClick()
    }

    fun post(user: UUID, path: String, body: String = "{}"): String = server.asUser(user, "POST", path, body)

    fun messages(): List<String> = standIn.call<List<Message>>(me, "GET", "v1/trips/${trip.id}/messages").map { it.body }

    fun gone(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    fun described(label: String) = compose.onAllNodes(hasContentDescription(label))
}
