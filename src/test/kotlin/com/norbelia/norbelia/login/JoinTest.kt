package com.norbelia.norbelia.login

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.MainActivity
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Invite
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.session.DataStoreSessionStore
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Invite links and codes, signed out and in, and the session kept or refused on the way. */
@Config(qualifiers = "w411dp-h891dp")
class JoinTest : AppTest() {

    /** A trip of another user, "kish", and the token of its invite. */
    private fun invite(owner: UUID): Pair<UUID, String> {
        val trip = standIn.trip(owner, name = "kish")
        return trip.id to standIn.call<Invite>(owner, "POST", "v1/trips/${trip.id}/invites", "{}").token
    }

    /** The link the app shares for an invite, opened from outside the app. */
    private fun link(token: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://tripapp.example/join/$token")).setClass(context, MainActivity::class.java)

    private fun members(owner: UUID, trip: UUID) =
        standIn.call<List<Member>>(owner, "GET", "v1/trips/$trip/members").map { it.userId }

    /** Types into the open paste dialog and sends it, with the clocks stepped by hand (see [step]). */
    private fun pasteCode(code: String) {
        step()
        compose.onNodeWithTag("join_code_input").performTextReplacement(code)
        compose.onNodeWithTag("join_code_go").performClick()
        step()
    }

    /**
     * Under Robolectric the paste dialog's window keeps a layout pending that only frames with looper
     * time settle, which Compose's idle loop never gives: while it is open both clocks are stepped here.
     */
    private fun step() = repeat(30) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun tap(id: Int) = waitForText(text(id)).performClick()

    @Test fun signedOutLinkIsKeptThroughSignUpThenJoined() {
        val owner = server.user("09120000009", "owner")
        val (trip, token) = invite(owner)
        launch(link(token))
        waitForText(text(R.string.join_invited_title))
        compose.onNodeWithText("kish").assertExists()
        tap(R.string.join_signup)
        // A fresh install: the tour, then the sign-up tab.
        compose.onNodeWithTag("tour_skip").performClick()
        compose.onNodeWithTag("login_phone").performTextInput("09125555555")
        compose.onNodeWithText(text(R.string.login_send_code)).performClick()
        waitForTag("otp_verify").performClick()
        tap(R.string.join_confirm)
        tap(R.string.join_go_home)
        waitForTag("tab_home")
        val me = server.user("09125555555", "x")
        assertTrue(me in members(owner, trip))
        assertEquals(trip, standIn.call<Me>(me, "GET", "v1/me").currentTripId)
    }

    @Test fun signedInUserJoinsByLinkThenTheLinkOpensTheTrip() {
        val me = standIn.signIn()
        val owner = server.user("09120000009", "owner")
        val (trip, token) = invite(owner)
        val app = launch(link(token))
        tap(R.string.join_confirm)
        tap(R.string.join_go_home)
        waitForTag("tab_home")
        assertTrue(me in members(owner, trip))
        // Another trip becomes current; the same link now opens this one directly.
        standIn.trip(me, name = "yazd")
        app.close()
        launch(link(token))
        waitForText(text(R.string.join_member_title))
        tap(R.string.join_open_trip)
        waitForTag("tab_home")
        assertEquals(trip, standIn.call<Me>(me, "GET", "v1/me").currentTripId)
    }

    @Test fun pastedCodeOrLinkOnHomeOpensTheInvite() {
        val me = standIn.signIn()
        val owner = server.user("09120000009", "owner")
        val (trip, token) = invite(owner)
        launch()
        waitForTag("join_code_link").performClick()
        compose.mainClock.autoAdvance = false
        pasteCode("ab-12")
        compose.onNodeWithText(text(R.string.auth_error_generic)).assertExists()
        // A code no invite has: the dead-link message, and back home.
        pasteCode("zz-zzzz-zz")
        compose.mainClock.autoAdvance = true
        tap(R.string.join_dead_title)
        tap(R.string.join_home)
        // The whole link as pasted from a chat, with a direction mark.
        waitForTag("join_code_link").performClick()
        compose.mainClock.autoAdvance = false
        pasteCode("\u200Fhttps://tripapp.example/join/$token ")
        compose.mainClock.autoAdvance = true
        tap(R.string.join_confirm)
        tap(R.string.join_go_home)
        waitForTag("tab_home")
        assertTrue(me in members(owner, trip))
    }

    @Test fun expiredTokenIsRefreshedAndARefusedRefreshSignsOut() {
        val me = standIn.signIn()
        val (_, token) = invite(me)
        launch().close()
        val first = DataStoreSessionStore(context).accessToken()
        server.expireAccessTokens()
        // The owner opens their own link: reading their trips gets a 401, refreshes, and goes on.
        launch(link(token))
        waitForText(text(R.string.join_owner_title))
        compose.onNodeWithText("https://tripapp.example/join/$token").assertExists()
        assertNotEquals(first, DataStoreSessionStore(context).accessToken())
        // A month on, the refresh token is dead too: the next call signs the user out.
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        server.clock = { now + Duration.ofDays(31) }
        tap(R.string.join_home)
        waitForTag("login_phone")
        assertNull(DataStoreSessionStore(context).accessToken())
    }
}
