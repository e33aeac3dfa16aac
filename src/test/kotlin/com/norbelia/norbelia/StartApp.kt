package com.norbelia.norbelia

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app as a new user meets it on a fresh install, against the stand-in server (stubs/):
 * the intro tour, sign-up by phone with the code the server sends, the name sheet, then the shell's
 * tabs, the trip tools sheet and the notifications sheet. Each screen is written as a PNG to
 * app/target/start/. Run as the README says (mvn test -Dtest=StartApp ...); `mvn test` leaves it out
 * (its name matches none of Surefire's patterns).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTest() {
    private lateinit var app: ActivityScenario<MainActivity>

    @Test fun start() {
        app = launch()
        shot("01-intro")
        repeat(6) { compose.onNodeWithTag("tour_next").performClick() }
        waitForText(text(R.string.login_tab_sign_up)).performClick()
        shot("02-sign-up")
        compose.onNodeWithTag("login_phone").performTextInput("09121234567")
        compose.onNodeWithText(text(R.string.login_send_code)).performClick()
        waitForTag("otp_verify")
        shot("03-code")
        compose.onNodeWithTag("otp_verify").performClick()
        waitForTag("name_sheet_save")
        shot("04-name")
        compose.onNodeWithTag("name_sheet_save").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("name_sheet").fetchSemanticsNodes().isEmpty() }
        shot("05-home")
        for ((n, tab) in listOf("tab_expenses", "tab_chat", "tab_me").withIndex()) {
            compose.onNodeWithTag(tab).performClick()
            shot("0${6 + n}-${tab.removePrefix("tab_")}")
        }
        compose.onNodeWithTag("tab_services").performClick()
        shot("09-tools")
        Espresso.pressBack()
        compose.onNodeWithTag("tab_home").performClick()
        waitForTag("bell_button").performClick()
        shot("10-notifications")
    }

    private fun shot(name: String) = shot(app, name)
}
