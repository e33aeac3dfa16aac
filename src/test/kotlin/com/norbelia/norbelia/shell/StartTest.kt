package com.norbelia.norbelia.shell

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** A1: the route gate from the start: intro tour, then the sign-in gate, then the signed-in shell and back. */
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

    @Test fun signedInLandsOnShellAndSignsOut() {
        standIn.signIn()
        launch()
        waitForTag("bottom_bar")
        compose.onNodeWithTag("tour_next").assertDoesNotExist()
        compose.onNodeWithTag("tab_me").performClick()
        val cache = File(context.filesDir, "tab-cache")
        waitFor { cache.exists() }
        waitForTag("settings_sign_out").performScrollTo().performClick()
        waitForText(text(R.string.settings_sign_out_yes)).performClick()
        waitForText(text(R.string.login_send_code))
        compose.onNodeWithTag("bottom_bar").assertDoesNotExist()
        // Nothing of the account stays cached for the next one.
        assertFalse(cache.exists())
    }
}
