package com.norbelia.norbelia.shell

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import org.junit.Test
import org.robolectric.annotation.Config

/** The route gate from the start: the intro tour once, then the sign-in gate. */
@Config(qualifiers = "w411dp-h891dp")
class StartTest : AppTest() {
    private fun gone(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()

    @Test fun freshInstallTourThenSignIn() {
        launch().use {
            // The tour runs to its last page and is finished there.
            repeat(8) { if (!gone("tour_next")) compose.onNodeWithTag("tour_next").performClick() }
            waitForText(text(R.string.login_send_code))
        }
        // The tour is over for good: the next start opens on the sign-in gate.
        launch().use {
            waitForText(text(R.string.login_send_code))
            compose.onNodeWithTag("tour_next").assertDoesNotExist()
        }
    }
}
