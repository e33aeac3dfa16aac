/*
 * Drives the whole app under Robolectric, one chat job per test. Before each test, "me" is signed
 * in through the real code flow and a second account, ali, is created on the test server. Each
 * test then builds a trip owned by ali with me as a member and seeds messages by calling the
 * server directly as a member would. It launches MainActivity, opens the chat tab and acts through
 * the UI. Results are checked both on screen and in what the server holds, read back as ali. The
 * fields me, ali, trip and app are set per test, and trip must be set before say or onServer runs,
 * since both build their paths from trip.id.
 */
package com.norbelia.norbelia.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.MainActivity
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.AvatarRequest
import com.norbelia.norbelia.data.api.models.Invite
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.api.models.MessageEdit
import com.norbelia.norbelia.data.api.models.Trip
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** Each chat job as a member does it, from the app's start against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest : AppTest() {
    /**
     * Set in members() before each test.
     */
    private lateinit var me: UUID
    private lateinit var ali: UUID
    /**
     * Assigned at the start of each test; say and onServer read it, so neither may run before it
     * is set.
     */
    private lateinit var trip: Trip
    /**
     * Set by openChat; answer and front act on this activity.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun members() {
        // Granted up front, so the app's one-time notification prompt doesn't take the activity result slot.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // signIn's default phone differs from ALI, so me and ali are two separate accounts.
        me = standIn.signIn()
        ali = server.user(ALI, "ali")
    }

    /**
     * Posts straight to the server as the given user, bypassing the app's UI, and returns the
     * stored Message.
     */
    private fun say(user: UUID, body: String) =
        standIn.call<Message>(user, "POST", "v1/trips/${trip.id}/messages", standIn.body(MessageCreate(body = body)))

    /**
     * Reads as ali, who owns the trip in every test, so the check does not depend on the app's own
     * state. The list comes back newest first, as the assertions below rely on.
     */
    private fun onServer() = standIn.call<List<Message>>(ali, "GET", "v1/trips/${trip.id}/messages")

    /**
     * Waiting for the text confirms that the chat's first page has loaded before the test acts.
     */
    private fun openChat(wait: String) {
        app = launch()
        waitForTag("tab_chat").performClick()
        waitForText(wait)
    }

    /**
     * performTextInput appends to whatever the field already holds, so callers clear it first when
     * they need a fresh text.
     */
    private fun type(text: String) {
        compose.onNodeWithTag("message_field").performTextInput(text)
        // The send button has no text of its own and is found by its content description.
        compose.onNodeWithContentDescription(text(R.string.chat_send)).performClick()
    }

    /** Hands the activity's pending request (picker, save dialog) its result. */
    private fun answer(data: Intent) {
        // The picker or save dialog is started asynchronously after the tap, so this polls,
        // letting the main thread run, until a started-for-result activity is waiting.
        waitFor { var asked = false; app.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
        // Taking nextStartedActivityForResult consumes the request. The result then goes back as
        // RESULT_OK to whoever launched that intent.
        app.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }
    }

    private fun pick(vararg names: String) {
        compose.onNodeWithContentDescription(text(R.string.chat_attach)).performClick()
        // The first name seeds the ClipData and each further name is added as an item, so one
        // result carries several picked files.
        val picked = ClipData.newRawUri(null, Picked.uri(names[0])).apply { names.drop(1).forEach { addItem(ClipData.Item(Picked.uri(it))) } }
        answer(Intent().apply { clipData = picked })
    }

    @Test fun readsTheConversationAndOlderPages() {
        trip = standIn.trip(ali, me)
        // Gives ali an avatar, so the member_avatar_image tag can appear next to ali's messages.
        server.asUser(ali, "PUT", "v1/me/avatar", standIn.body(AvatarRequest(Picked.upload(server, ali, PNG))))
        // Sixty messages are more than one first page; ChatModelTest shows that page holds 50.
        repeat(60) { say(ali, "m$it") }
        openChat("m59")
        // Opening the chat makes the app report me's read position to the server.
        waitFor { server.lastRead(me, trip.id) != null }
        waitForTag("member_avatar_image")
        // Near the top of the first page the next-older page comes in.
        val list = compose.onNode(hasScrollAction())
        list.performScrollToIndex(2)
        // A row count of 60 means the older page has merged into the list and every seeded message
        // is present.
        waitFor { list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount == 60 }
        // Index 0 is the top of the list, where the oldest message, m0, appears.
        list.performScrollToIndex(0)
        waitForText("m0")
        waitForText("ali")
    }

    @Test fun sendsRepliesAndRetriesOrDiscardsAFailedSend() {
        trip = standIn.trip(ali, me)
        say(ali, "salam")
        openChat("salam")
        // A whitespace-only text must send nothing; the server count of 3 below (salam, hello, a
        // reply) confirms this.
        type(" \n ")
        type("  hello  ")
        // An exact match on "hello" shows that the surrounding spaces were trimmed before sending.
        waitForText("hello")
        // Tapping a message opens its action menu, which holds reply, edit, discard or retry
        // depending on the message.
        compose.onNodeWithText("salam").performClick()
        compose.onNodeWithText(text(R.string.chat_reply)).performClick()
        type("a reply")
        waitFor { onServer().size == 3 }
        // Destructuring takes the two newest messages: the reply first, then hello.
        val (reply, hello) = onServer()
        assertEquals("hello" to "a reply", hello.body to reply.body)
        // last() is the oldest message, salam, so the reply must point at it.
        assertEquals(onServer().last().id, reply.replyToId)
        // Removed from the trip, both sends fail; back in, one is discarded and the other retried.
        server.asUser(ali, "DELETE", "v1/trips/${trip.id}/members/$me")
        type("lost")
        type("kept")
        // Waits until both failed sends show the failed marker.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.chat_pending_failed)).fetchSemanticsNodes().size == 2 }
        // A fresh invite from ali brings me back into the trip before the retry, so the retried
        // send can succeed.
        val invite = standIn.call<Invite>(ali, "POST", "v1/trips/${trip.id}/invites", "{}")
        server.asUser(me, "POST", "v1/invites/${invite.token}/join")
        compose.onNodeWithText("lost").performClick()
        compose.onNodeWithText(text(R.string.chat_discard)).performClick()
        compose.onNodeWithText("kept").performClick()
        compose.onNodeWithText(text(R.string.chat_retry)).performClick()
        waitFor { onServer().size == 4 }
        // Newest first: kept went through, and lost never reached the server.
        assertEquals(listOf("kept", "a reply", "hello", "salam"), onServer().map { it.body })
        compose.waitUntil(10_000) { compose.onAllNodesWithText("lost").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun sendsAPhotoAndRefusesWhatIsTooLargeOrNotMedia() {
        trip = standIn.trip(ali, me)
        // 6L shl 20 is 6 × 1,048,576 = 6,291,456, the value passed for big.jpg, which draws the
        // size refusal. doc.pdf's type draws the type refusal.
        Picked.serve(context, "big.jpg" to Picked.Item("image/jpeg", PNG, 6L shl 20), "doc.pdf" to Picked.Item("application/pdf", PNG),
            "sea.png" to Picked.Item("image/png", PNG), "waves.mp4" to Picked.Item("video/mp4", PNG))
        say(ali, "salam")
        openChat("salam")
        pick("big.jpg")
        waitForText(text(R.string.chat_photo_size))
        pick("doc.pdf")
        waitForText(text(R.string.chat_photo_type))
        pick("sea.png", "waves.mp4")
        // The count text is built from the app's own digits: two chosen out of a limit of five.
        waitForText(text(R.string.chat_media_count, "۲", "۵"))
        // Sends with no text at all; the attachments alone make the message.
        compose.onNodeWithContentDescription(text(R.string.chat_send)).performClick()
        waitFor { onServer().size == 2 }
        // first() is the newest message, and its attachments keep the order the files were picked
        // in.
        assertEquals(listOf("image", "video"), onServer().first().attachments.map { it.kind.value })
        waitForTag("media_tile")
    }

    @Test fun editsMyOwnMessage() {
        trip = standIn.trip(ali, me)
        say(me, "see you at 8")
        openChat("see you at 8")
        compose.onNodeWithText("see you at 8").performClick()
        // Starting an edit fills the message field with the current body, so the field is cleared
        // before typing the new one.
        compose.onNodeWithText(text(R.string.chat_edit)).performClick()
        compose.onNodeWithTag("message_field").performTextClearance()
        type("see you at 9")
        waitForText(text(R.string.chat_edited), substring = true)
        // editedAt is set only once the server has applied the edit.
        waitFor { onServer().single().editedAt != null }
        assertEquals("see you at 9", onServer().single().body)
        // A swipe left edits the message as it now reads.
        compose.onNodeWithText("see you at 9").performTouchInput { swipeLeft(right, right - 150.dp.toPx()) }
        compose.onNodeWithTag("message_field").assert(hasText("see you at 9"))
    }

    @Test fun reactsAndTakesTheReactionBack() {
        trip = standIn.trip(ali, me)
        say(ali, "dinner?")
        openChat("dinner?")
        compose.onNodeWithText("dinner?").performClick()
        // The reaction appears as a choice in the message's action menu.
        compose.onNodeWithText(LIKE).performClick()
        waitFor { onServer().single().reactions.singleOrNull()?.userIds == listOf(me) }
        // The reaction chip shows the emoji with a count of one in the app's digits; tapping it
        // takes the reaction back.
        waitForText("$LIKE ۱").performClick()
        waitFor { onServer().single().reactions.isEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$LIKE ۱").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun showsAnotherMembersMessagesEditsReactionsAndTypingLive() {
        trip = standIn.trip(ali, me)
        val first = say(ali, "salam")
        openChat("salam")
        // Waits until the app's socket has subscribed to this trip, so the messages that follow
        // arrive over the live path.
        waitFor { server.subscribed(trip.id) }
        say(ali, "on our way")
        waitForText("on our way")
        standIn.call<Message>(ali, "PATCH", "v1/messages/${first.id}", standIn.body(MessageEdit("salam all")))
        waitForText("salam all")
        server.asUser(ali, "PUT", "v1/messages/${first.id}/reactions/$LIKE")
        waitForText("$LIKE ۱")
        // Opens ali's own socket to the server, used both to send ali's typing signal and to read
        // the frames the app sends out.
        val member = Member(server, ALI, trip.id)
        member.socket.send("""{"type":"typing","trip_id":"${trip.id}"}""")
        waitForText(text(R.string.chat_typing, "ali"))
        // A typing signal goes out at most every 2.5 s of the device's uptime (Robolectric's starts near zero).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNodeWithTag("message_field").performTextInput("w")
        // poll returns null while no frame has arrived, so the check repeats until a typing frame
        // carrying me's id shows up.
        waitFor { member.frames.poll()?.let { "typing" in it && "$me" in it } == true }
        // The server drops the socket: the app connects again and pulls what it missed.
        server.dropSockets()
        say(ali, "after the drop")
        waitForText("after the drop")
    }

    @Test fun viewsAPhotoFullScreenAndSavesIt() {
        trip = standIn.trip(ali, me)
        standIn.call<Message>(ali, "POST", "v1/trips/${trip.id}/messages",
            standIn.body(MessageCreate(uploadIds = listOf(Picked.upload(server, ali, PNG)))))
        // The message has only a photo and no text, so ali's name is the text that shows the chat
        // has loaded.
        openChat("ali")
        waitForTag("media_tile").performClick()
        waitForTag("media_viewer")
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://saved.test/photo")
        // Anything the app writes to this uri is captured in saved, so the saved bytes can be
        // compared with the upload.
        shadowOf(context.contentResolver).registerOutputStream(target, saved)
        compose.onNodeWithText(text(R.string.chat_media_save)).performClick()
        // Answers the save dialog with the target uri.
        answer(Intent().setData(target))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(text(R.string.chat_media_saved), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(PNG, saved.toByteArray())
    }

    @Test fun bannerSoundAndUnreadDotOffTheChatTab() {
        trip = standIn.trip(ali, me)
        say(ali, "salam")
        openChat("salam")
        compose.onNodeWithTag("tab_home").performClick()
        compose.waitForIdle()
        // Robolectric never starts the process lifecycle (androidx.startup): the test sets it. Not in front, only the dot.
        front(Lifecycle.State.CREATED)
        say(ali, "in the background")
        waitFor { compose.onAllNodesWithTag("chat_unread_dot", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithTag("message_banner").fetchSemanticsNodes().isEmpty())
        front(Lifecycle.State.RESUMED)
        // The banner counts down by the frame clock: frames advance only while waiting for it.
        compose.mainClock.autoAdvance = false
        // The app raises nothing for my own message; only ali's two messages below do.
        say(me, "mine raises nothing")
        say(ali, "where are you?")
        say(ali, "we left")
        // Each poll advances one frame, so the banner's countdown moves only as far as this wait
        // needs.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText("we left").fetchSemanticsNodes().isNotEmpty() }
        // The banner names the newest sender and counts one more message behind the one it shows.
        compose.onNodeWithTag("message_banner").assert(hasText("ali")).assert(hasText(text(R.string.chat_banner_more, 1)))
        compose.onNodeWithTag("chat_unread_dot", useUnmergedTree = true).assertExists()
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        // Tapping the banner opens the chat; the frame clock runs freely again for the waits that
        // follow.
        compose.onNodeWithTag("message_banner").performClick()
        compose.mainClock.autoAdvance = true
        waitForText("we left")
        // Opening the chat clears the unread dot.
        assertTrue(compose.onAllNodesWithTag("chat_unread_dot", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        // ProcessLifecycleOwner is one process-wide object, so the state is set back instead of
        // being left RESUMED.
        front(Lifecycle.State.CREATED)
    }

    /**
     * Runs on the activity's thread because LifecycleRegistry only accepts state changes from the
     * main thread.
     */
    private fun front(state: Lifecycle.State) =
        app.onActivity { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state }

    /**
     * Shared with ChatModelTest, which uses ALI for its second member and PNG as photo content.
     */
    companion object {
        const val ALI = "09120000002"
        /**
         * The reaction used both as the path segment of the reaction call and as the chip text on
         * screen.
         */
        const val LIKE = "\uD83D\uDC4D"
        /**
         * A small PNG used as upload, attachment and saved-file content across both test classes.
         */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
    }
}
