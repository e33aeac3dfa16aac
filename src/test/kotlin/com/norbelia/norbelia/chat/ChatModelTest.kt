package com.norbelia.norbelia.chat

import android.media.MediaDataSource
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.api.models.UploadCreate.Mime
import com.norbelia.norbelia.data.auth.BearerInterceptor
import com.norbelia.norbelia.data.chat.ChatMedia
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.chat.MediaProblem
import com.norbelia.norbelia.data.chat.UploadRefused
import com.norbelia.norbelia.data.chat.chronological
import com.norbelia.norbelia.data.chat.mergeMessages
import com.norbelia.norbelia.data.chat.putUploadStream
import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.ui.chat.ChatUiState
import com.norbelia.norbelia.ui.chat.ChatViewModel
import com.norbelia.norbelia.ui.chat.PendingState
import com.norbelia.norbelia.ui.chat.SendProblem
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The chat model's rules against the stand-in server, through the app's own repository: paging, sends, edits, media. */
class ChatModelTest : AppTest() {
    /**
     * Unconfined starts coroutines right away on the calling thread, and SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @After fun stop() = scope.cancel()

    /**
     * The default repository is the app's own singleton;
     * aFailedSendKeepsItsFinishedUploadsForTheRetry passes one with its own upload hook.
     */
    private fun model(repository: ChatRepository = appSingleton(context)) =
        ChatViewModel(repository, RealtimeClient(OkHttpClient(), "ws://127.0.0.1:9/", { null }, scope), scope)

    /**
     * first returns the first matching state, counting the current one. After 10 s withTimeout
     * throws, which fails the test.
     */
    private fun ChatViewModel.until(done: (ChatUiState) -> Boolean): ChatUiState =
        runBlocking { withTimeout(10_000) { state.first(done) } }

    private fun say(user: UUID, trip: UUID, body: String) =
        standIn.call<Message>(user, "POST", "v1/trips/$trip/messages", standIn.body(MessageCreate(body = body)))

    /**
     * The size equals the PNG's length, and the lambda opens a fresh stream on each call, so a
     * retried upload can read the bytes again.
     */
    private fun photo(name: String) = ChatMedia("content://chat.test/$name", name, Mime.imageSlashPng, ChatJobsTest.PNG.size.toLong()) {
        ChatJobsTest.PNG.inputStream()
    }

    @Test fun pagesBackToTheFirstMessageAndStops() {
        val me = standIn.signIn()
        val trip = standIn.trip(me).id
        repeat(120) { say(me, trip, "m$it") }
        val vm = model()
        // 120 messages over pages of 50: the first page holds 50 and hasMore is true.
        assertEquals(50, vm.until { it.data != null && it.hasMore }.data!!.messages.size)
        vm.loadOlder()
        // The first older page adds another 50 and leaves more to load.
        vm.until { !it.loadingOlder && it.older.size == 50 && it.hasMore }
        vm.loadOlder()
        // The second older page holds only the remaining 20, so older reaches 70 and hasMore turns
        // false.
        val end = vm.until { !it.loadingOlder && it.older.size == 70 }
        assertFalse(end.hasMore)
        // With nothing more to load, a further loadOlder never starts loading.
        vm.loadOlder()
        assertFalse(vm.state.value.loadingOlder)
        // Merging both lists and sorting them gives every body from m0 to m119 in order.
        assertEquals((0 until 120).map { "m$it" }, chronological(mergeMessages(end.data!!.messages, end.older)).map { it.body })
    }

    @Test fun aFailedSendKeepsItsFinishedUploadsForTheRetry() {
        val me = standIn.signIn()
        val trip = standIn.trip(me).id
        // The first upload of b throws IOException, which must give NETWORK. The second throws
        // UploadRefused(500), which must give PHOTO. The third goes through to the real upload.
        val failures = ArrayDeque(listOf(IOException("offline"), UploadRefused(500)))
        val puts = mutableListOf<String>()
        val vm = model(ChatRepository(appSingleton(context), appSingleton(context), appSingleton(context), appSingleton(context),
            putStream = { url, media, progress ->
                puts += media.name
                if (media.name == "b") failures.removeFirstOrNull()?.let { throw it }
                putUploadStream(url, media, progress)
            }))
        vm.until { it.data != null }
        vm.addMedia(photo("a"))
        vm.addMedia(photo("b"))
        vm.send("two photos")
        for (problem in listOf(SendProblem.NETWORK, SendProblem.PHOTO)) {
            val failed = vm.until { it.pending.single().state == PendingState.FAILED }.pending.single()
            assertEquals(problem, failed.problem)
            // After each failure, a has an upload id and full progress while b does not.
            assertEquals(listOf(true, false), failed.media.map { it.uploadId != null && it.progress == 1f })
            vm.retry(failed.localId)
        }
        vm.until { it.pending.isEmpty() }
        // a was uploaded once and kept across both retries, while b was tried three times.
        assertEquals(listOf("a", "b", "b", "b"), puts)
        val sent = standIn.call<List<Message>>(me, "GET", "v1/trips/$trip/messages").single()
        assertEquals("two photos" to 2, sent.body to sent.attachments.size)
    }

    @Test fun sendsOnlyWhatIsThereAndEditsOnlyWhatChanged() {
        val me = standIn.signIn()
        val ali = server.user(ChatJobsTest.ALI, "ali")
        val trip = standIn.trip(me, ali).id
        val his = say(ali, trip, "hi")
        val mine = say(me, trip, "see you at 8")
        val vm = model()
        vm.until { it.data != null }
        // Spaces, a zero-width space and a newline count as nothing to send, so no pending message
        // is created.
        vm.send(" \u200B\n ")
        assertEquals(emptyList<Any>(), vm.state.value.pending)
        // An unchanged edit closes without a request; an empty one stays open; a refused one is put back.
        vm.startEdit(mine)
        // The trailing space is trimmed, so the body is unchanged and the edit closes without a
        // request.
        vm.send("see you at 8 ")
        vm.startEdit(mine)
        vm.send(" ")
        // The blank edit left editing open on the same message.
        assertEquals(mine, vm.state.value.editing)
        vm.startEdit(his)
        // Editing another member's message: the server refuses it.
        vm.send("hacked")
        val refused = vm.until { it.sendFailed }
        // The list keeps the original bodies, newest first.
        assertEquals(listOf("see you at 8", "hi"), refused.data!!.messages.map { it.body })
        assertEquals(SendProblem.GENERIC, refused.sendProblem)
        // first() is the newest message, mine, and its null editedAt shows the unchanged edit
        // never reached the server.
        assertNull(standIn.call<List<Message>>(me, "GET", "v1/trips/$trip/messages").first().editedAt)
        repeat(6) { vm.addMedia(photo("p$it")) }
        // Six photos are offered, but only five are kept and the limit is reported.
        assertEquals(5 to MediaProblem.LIMIT, vm.state.value.media.size to vm.state.value.mediaProblem)
    }

    @Test fun mediaComesWholeOrByRangeWithTheSessionsBearer() {
        val me = standIn.signIn()
        val bytes = ByteArray(1000) { it.toByte() }
        val video = Picked.upload(server, me, bytes)
        val other = Picked.upload(server, me, bytes)
        val images = appSingleton<ChatRepository>(context).images!!
        // Downloads the whole upload and keeps it as a file.
        val file = runBlocking { images.file(video, "mp4") }!!
        assertArrayEquals(bytes, file.readBytes())
        // A video's frames are read by ranges (Range ends inclusive; past the end is no data).
        val source = Class.forName("com.norbelia.norbelia.data.chat.RangeSource")
            .getDeclaredConstructor(OkHttpClient::class.java, String::class.java).apply { isAccessible = true }
            .newInstance(OkHttpClient.Builder().addInterceptor(BearerInterceptor(standIn.session)).build(), "${server.baseUrl}v1/uploads/$other")
            as MediaDataSource
        // size is 1000. A read of 10 at 100 returns bytes 100 to 109. A read at 995 returns only
        // the last 5 bytes, 995 to 999. A read at 1000 is past the end and returns -1.
        val buffer = ByteArray(10)
        assertEquals(1000L, source.size)
        assertEquals(10, source.readAt(100, buffer, 0, 10))
        assertArrayEquals(bytes.copyOfRange(100, 110), buffer)
        assertEquals(5, source.readAt(995, buffer, 0, 10))
        assertEquals(-1, source.readAt(1000, buffer, 0, 10))
        // Once kept, a file needs no new download; a download that is refused gives none.
        server.expireAccessTokens()
        // With access tokens expired, the kept file for video comes back unchanged. other was only
        // read by range, never kept, and its refused download gives null.
        assertEquals(file, runBlocking { images.file(video, "mp4") })
        assertNull(runBlocking { images.file(other, "mp4") })
    }
}
