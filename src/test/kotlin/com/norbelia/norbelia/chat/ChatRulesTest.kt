/*
 * Checks the chat's pure helpers by calling them directly with hand-built inputs, with no server
 * or UI involved. The tests cover tidying draft text, admitting media, decoding realtime socket
 * frames and their payloads, merging live reaction and message updates into held state, counting a
 * sender's run in the incoming-message banner, and rewriting upload targets. Each test stands
 * alone. ali and sara are random UUIDs made fresh for each test instance, and obj turns a JSON
 * string into the JsonObject that the payload readers take.
 */
package com.norbelia.norbelia.chat

import com.norbelia.norbelia.data.api.infrastructure.Serializer
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.Reaction
import com.norbelia.norbelia.data.api.models.UploadCreate.Mime
import com.norbelia.norbelia.data.chat.MediaProblem
import com.norbelia.norbelia.data.chat.ReactionChange
import com.norbelia.norbelia.data.chat.mediaProblem
import com.norbelia.norbelia.data.chat.messageOf
import com.norbelia.norbelia.data.chat.normalizeMessage
import com.norbelia.norbelia.data.chat.reactionOf
import com.norbelia.norbelia.data.chat.typingUserId
import com.norbelia.norbelia.data.chat.uploadMime
import com.norbelia.norbelia.data.chat.uploadTarget
import com.norbelia.norbelia.data.chat.withMessage
import com.norbelia.norbelia.data.chat.withReaction
import com.norbelia.norbelia.data.realtime.ServerFrame
import com.norbelia.norbelia.data.realtime.decodeFrame
import com.norbelia.norbelia.ui.chat.MessageBanner
import com.norbelia.norbelia.ui.chat.bannerText
import com.norbelia.norbelia.ui.chat.incomingFrom
import com.norbelia.norbelia.ui.chat.nextBanner
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The chat's plain rules: what may be sent, media limits, realtime frames, banner counting, upload targets. */
class ChatRulesTest {
    private fun obj(text: String) = Json.parseToJsonElement(text).jsonObject
    private val ali = UUID.randomUUID()
    private val sara = UUID.randomUUID()

    /**
     * Builds a message sent by ali with fresh ids and a timestamp whose minute is the given
     * number, so tests can make one message newer or older than another.
     */
    private fun message(body: String, minute: Int, reactions: List<Reaction> = emptyList()) =
        Message(UUID.randomUUID(), UUID.randomUUID(), ali, body, OffsetDateTime.parse("2026-05-01T10:%02d:00Z".format(minute)), emptyList(), reactions)

    @Test fun aDraftIsTidiedAndBlankOnesComeOutEmpty() {
        // Zero-width and direction marks count as blank, so a draft of only whitespace and such
        // marks normalizes to the empty string.
        assertEquals("", normalizeMessage(" \n\t\u200B\u200F \r\n "))
        // The invisible marks are stripped, trailing spaces and tabs on each line are dropped,
        // each CR or CRLF becomes a newline, and the four line breaks after kojaii? shrink to a
        // single blank line.
        assertEquals("salam\nkojaii?\n\nbiya", normalizeMessage("\u200Csalam  \r\nkojaii?\t\r\r\n\n\nbiya \u200E"))
    }

    @Test fun mediaLimitsByTypeSizeAndCount() {
        // One mebibyte, 2^20 bytes, so the limits below read as 5 MiB for images and 100 MiB for
        // videos.
        val mib = 1L shl 20
        // The nonstandard image/jpg type maps onto the JPEG upload type.
        assertEquals(Mime.imageSlashJpeg, uploadMime("image/jpg"))
        assertEquals(MediaProblem.TYPE, mediaProblem("image/gif", 10, 0))
        assertEquals(MediaProblem.TYPE, mediaProblem(null, 10, 0))
        // A message that already holds five attachments refuses another on count, while one
        // holding four passes below.
        assertEquals(MediaProblem.LIMIT, mediaProblem("image/png", 10, 5))
        assertEquals(MediaProblem.SIZE, mediaProblem("image/png", -1, 0))
        // One byte over 5 MiB fails and exactly 5 MiB passes, so the image limit is inclusive; the
        // same holds at 100 MiB for video.
        assertEquals(MediaProblem.SIZE, mediaProblem("image/webp", 5 * mib + 1, 4))
        assertNull(mediaProblem("image/jpeg", 5 * mib, 4))
        assertNull(mediaProblem("video/mp4", 100 * mib, 0))
        assertEquals(MediaProblem.SIZE, mediaProblem("video/webm", 100 * mib + 1, 0))
    }

    @Test fun realtimeFramesAreReadOrSetAside() {
        val trip = UUID.randomUUID().toString()
        assertEquals(ServerFrame.Authenticated, decodeFrame("""{"type":"authenticated"}"""))
        // An error frame with no message field still decodes, with an empty message.
        assertEquals(ServerFrame.Error(""), decodeFrame("""{"type":"error"}"""))
        // Data that is not a JSON object comes through as null instead of failing the whole frame.
        assertEquals(ServerFrame.Event("typing", trip, null), decodeFrame("""{"type":"typing","trip_id":"$trip","data":[1]}"""))
        // An event with no trip_id, a frame type the client does not act on, a non-object,
        // malformed text and a frame with no type all decode to Unknown rather than throwing.
        for (junk in listOf("""{"type":"message.new"}""", """{"type":"subscribed"}""", "[1]", "not json", """{"trip_id":"$trip"}"""))
            assertEquals(junk, ServerFrame.Unknown, decodeFrame(junk))
        val m = message("salam", 1)
        // Encodes a real message with the app's own serializer into an event frame, so messageOf
        // is tested against the same JSON shape the models produce.
        val frame = decodeFrame("""{"type":"message.new","trip_id":"$trip","data":${Serializer.kotlinxSerializationJson.encodeToString(Message.serializer(), m)}}""")
        assertEquals(m.body, messageOf((frame as ServerFrame.Event).data)?.body)
        assertNull(messageOf(obj("""{"id":"x"}""")))
        assertEquals(ali, typingUserId(obj("""{"user_id":"$ali"}""")))
        // A user_id that is not a UUID yields null rather than an exception.
        assertNull(typingUserId(obj("""{"user_id":"me"}""")))
        val like = """{"message_id":"${m.id}","emoji":"👍","user_id":"$sara","added":true}"""
        assertEquals(ReactionChange(m.id, "👍", sara, true), reactionOf(obj(like)))
        // added must be a JSON boolean; a string value makes the whole change unreadable.
        assertNull(reactionOf(obj(like.replace("true", "\"yes\""))))
    }

    @Test fun liveChangesLandOnTheRightMessage() {
        val heart = Reaction("❤️", listOf(ali))
        val m = message("salam", 1, listOf(heart, Reaction("👍", listOf(ali))))
        // Adding twice lists the member once; a new emoji goes last; the last user out drops the chip.
        val added = withReaction(withReaction(m, ReactionChange(m.id, "❤️", sara, true)), ReactionChange(m.id, "❤️", sara, true))
        assertEquals(listOf(heart.copy(userIds = listOf(ali, sara)), Reaction("👍", listOf(ali))), added.reactions)
        // Removing ali, the heart's only user, drops that chip and leaves thumbs-up first; the new
        // emoji then lands after it.
        assertEquals(listOf("👍", "🙏"), withReaction(m, ReactionChange(m.id, "❤️", ali, false)).let {
            withReaction(it, ReactionChange(m.id, "🙏", sara, true)) }.reactions.map { it.emoji })
        // A change aimed at another message id leaves the message exactly as it was.
        assertEquals(m, withReaction(m, ReactionChange(UUID.randomUUID(), "❤️", sara, true)))
        // A known message is replaced in place; a new one joins newest first.
        val older = message("old", 0)
        val newer = message("new", 2)
        assertEquals(listOf("salam edited", "old"), withMessage(listOf(m, older), m.copy(body = "salam edited")).map { it.body })
        assertEquals(listOf("new", "salam", "old"), withMessage(listOf(m, older), newer).map { it.body })
    }

    @Test fun theBannerCountsOnePersonsRunAndSkipsMyOwn() {
        // The first banner from a sender starts the run; a second message from the same sender
        // gives count 1 and the latest text.
        val first = nextBanner(null, "ali", "salam")
        assertEquals(MessageBanner("ali", "kojaii?", 1), nextBanner(first, "ali", "kojaii?"))
        // A different sender resets the banner to a fresh one with the default count, whatever run
        // came before.
        assertEquals(MessageBanner("reza", "man ham"), nextBanner(nextBanner(first, "ali", "x"), "reza", "man ham"))
        // A blank body falls back to the supplied text, here the label for a photo.
        assertEquals("photo", bannerText(incomingFrom(obj("""{"sender_id":"$ali","body":"  "}"""), sara)!!.body, "photo"))
        // sara's own message gives no banner when sara is the current user, and a sender_id that
        // is not a UUID gives none either.
        assertNull(incomingFrom(obj("""{"sender_id":"$sara","body":"mine"}"""), sara))
        assertNull(incomingFrom(obj("""{"sender_id":"nobody","body":"x"}"""), sara))
    }

    @Test fun uploadsGoToTheApiHost() {
        val base = "http://127.0.0.1:8080/"
        // An absolute URL whose path is under v1/uploads is moved onto the API base, keeping its
        // path and query.
        assertEquals("${base}v1/uploads/42?sig=a", uploadTarget("https://cdn.example/v1/uploads/42?sig=a", base))
        // A bare path is resolved against the base.
        assertEquals("${base}v1/uploads/42", uploadTarget("/v1/uploads/42", base))
        // Any other absolute URL is left as it is.
        assertEquals("https://bucket.example/put/42", uploadTarget("https://bucket.example/put/42", base))
    }
}
