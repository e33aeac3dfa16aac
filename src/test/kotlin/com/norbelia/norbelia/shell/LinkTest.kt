package com.norbelia.norbelia.shell

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.MainActivity
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Invite
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.domain.DeepLink
import com.norbelia.norbelia.domain.LinkTarget
import com.norbelia.norbelia.domain.linkFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Links into the app: an invite link and a tapped push. */
@Config(qualifiers = "w411dp-h891dp")
class LinkTest : AppTest() {
    private fun push(kind: String, tripId: Any? = null, message: String? = null) =
        Intent(context, MainActivity::class.java).putExtra("kind", kind)
            .putExtra("trip_id", tripId?.toString()).putExtra("message", message)

    private fun waitForTitle(title: Int) =
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasTestTag("screen_title") and hasText(text(title))).fetchSemanticsNodes().isNotEmpty()
        }

    @Test fun inviteLinkOpensTheJoinScreen() {
        standIn.signIn()
        val owner = server.user("09120000002", "ali")
        val trip = standIn.trip(owner, name = "kish")
        val invite = standIn.call<Invite>(owner, "POST", "v1/trips/${trip.id}/invites", "{}")
        // The manifest hands the https link to MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://tripapp.example/join/${invite.token}"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val app = launch(link.setClass(context, MainActivity::class.java))
        waitForTag("join_screen")
        waitForText("kish")
        // It stays through a configuration change; "not now" leads on to the shell.
        app.recreate()
        waitForText("kish")
        waitForText(text(R.string.join_not_now)).performClick()
        waitForTag("bottom_bar")
    }

    @Test fun pushOpensItsTarget() {
        val sara = standIn.signIn()
        val ali = server.user("09120000002", "ali")
        val first = standIn.trip(sara, ali, name = "kish")
        standIn.trip(sara, name = "shomal")
        // A message push opens the chat tab.
        val app = launch(push("message", message = "ali: salam"))
        waitForTitle(R.string.chat_title)
        compose.onNodeWithTag("tab_chat").assertIsSelected()
        // An expense push for another trip makes that trip current and opens its expenses.
        app.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, push("expense_added", first.id))
        }
        waitForTitle(R.string.expenses_title)
        compose.onNodeWithTag("tab_expenses").assertIsSelected()
        waitFor { standIn.call<Me>(sara, "GET", "v1/me").currentTripId == first.id }
        // A poll push opens the polls tool over the tabs.
        app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, push("poll_new")) }
        waitForTitle(R.string.polls_title)
    }

    @Test fun linkRules() {
        // An unknown kind opens home; a malformed trip id is dropped, not thrown, and the target stays.
        assertEquals(DeepLink(LinkTarget.HOME, null), linkFor("trip_renamed", null))
        assertEquals(DeepLink(LinkTarget.CHAT, null), linkFor("message", "not-a-uuid"))
    }
}
