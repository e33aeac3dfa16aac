/*
 * Drives the phone and Google sign-in paths through the real screens against `server`, on the
 * fixed screen size set by the class qualifier. Each test launches the app, skips the tour with
 * `tour_skip`, and then works only through test tags and string resources. `sendCode` fills the
 * phone field and sends, and `waitForGone` waits for a tag to leave the screen. The tests cover
 * four cases: a sign-in that survives a relaunch, a sign-up that names its account, the phone
 * step's errors with the offers to switch tabs, and a dismissed Google picker followed by a
 * successful one. `GoogleSignInStandIn.account` is state shared with the Google path, and it is
 * always restored.
 */
package com.norbelia.norbelia.login

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.session.DataStoreSessionStore
import com.norbelia.stubs.GoogleSignInStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

/** Sign-in and sign-up by phone or Google. */
@Config(qualifiers = "w411dp-h891dp")
class SignInTest : AppTest() {

    /**
     * Replaces rather than appends, so a later call in the same test overwrites the number typed
     * before.
     */
    private fun sendCode(phone: String) {
        compose.onNodeWithTag("login_phone").performTextReplacement(phone)
        compose.onNodeWithText(text(R.string.login_send_code)).performClick()
    }

    /**
     * Uses `fetchSemanticsNodes`, which returns an empty list instead of failing when nothing
     * matches, with a ten-second limit.
     */
    private fun waitForGone(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    @Test fun accountSignsInWithTheCodeSentAndStaysSignedIn() {
        server.user("09121111111", "sara")
        val app = launch()
        compose.onNodeWithTag("tour_skip").performClick()
        compose.onNodeWithText(text(R.string.login_tab_sign_in)).performClick()
        // Typed in Persian digits, as a Persian keyboard gives them.
        sendCode("۰۹۱۲۱۱۱۱۱۱۱")
        // The resend timer only appears on the code step, so the step has opened before verify is
        // tapped.
        waitForTag("otp_resend_timer")
        compose.onNodeWithTag("otp_verify").performClick()
        waitForTag("tab_home")
        // A new process reads the stored session back; a relaunch lands in the shell.
        assertNotNull(DataStoreSessionStore(context).accessToken())
        app.close()
        launch()
        waitForTag("tab_home")
        // With no phone field after the relaunch, the stored session took the user past the
        // sign-in gate.
        compose.onNodeWithTag("login_phone").assertDoesNotExist()
    }

    @Test fun newAccountSignsUpAndNamesItself() {
        launch()
        // Past the intro the sign-up tab is open.
        compose.onNodeWithTag("tour_skip").performClick()
        sendCode("09122222222")
        waitForTag("otp_verify").performClick()
        waitForTag("name_sheet_field").performTextReplacement("Neda")
        compose.onNodeWithTag("name_sheet_save").performClick()
        waitForGone("name_sheet")
        compose.onNodeWithTag("tab_home").assertIsDisplayed()
        // `server.user` is called with the same phone to get the account's id, and the name
        // checked is the one saved from the sheet.
        assertEquals("Neda", standIn.call<Me>(server.user("09122222222", "x"), "GET", "v1/me").username)
    }

    @Test fun phoneStepShowsTheScreensMessages() {
        server.user("09123333333", "old")
        launch()
        compose.onNodeWithTag("tour_skip").performClick()
        // Seven digits are too short to be a phone number, so only the format error is expected.
        sendCode("0912333")
        waitForText(text(R.string.login_error_invalid_phone))
        // A registered number on the sign-up tab offers the sign-in tab.
        sendCode("09123333333")
        waitForText(text(R.string.login_error_exists))
        compose.onNodeWithText(text(R.string.login_go_signin)).performClick()
        // An unknown number on the sign-in tab offers the sign-up tab, where its code goes out.
        sendCode("09124444444")
        waitForText(text(R.string.login_error_not_found))
        compose.onNodeWithText(text(R.string.login_go_signup)).performClick()
        // Send is tapped without typing again, so the number stays in the field across the tab
        // switch.
        compose.onNodeWithText(text(R.string.login_send_code)).performClick()
        waitForTag("otp_verify")
    }

    @Test fun googleSignInEntersAndADismissedPickerStaysSilent() {
        launch()
        compose.onNodeWithTag("tour_skip").performClick()
        // With no account, the picker comes back empty, which is how a dismissed picker looks to
        // the app.
        GoogleSignInStandIn.account = null
        try {
            compose.onNodeWithText(text(R.string.login_google)).performClick()
            compose.waitForIdle()
        } finally {
            GoogleSignInStandIn.account = "traveller@gmail.com"
        }
        // Dismissing the picker is not an error, so no error line may appear.
        compose.onNodeWithTag("login_error").assertDoesNotExist()
        compose.onNodeWithText(text(R.string.login_google)).performClick()
        waitForTag("tab_home")
    }
}
