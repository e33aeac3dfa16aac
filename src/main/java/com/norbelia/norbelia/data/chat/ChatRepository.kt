package com.norbelia.norbelia.data.chat

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.ChatApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.apis.UploadsApi
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.api.models.MessageEdit
import com.norbelia.norbelia.data.api.models.UploadCreate
import com.norbelia.norbelia.data.auth.failureOf
import com.norbelia.norbelia.di.NetworkModule
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

// Helpers that move media bytes to the URLs handed out for uploads.

/// Number of messages requested per history page.
internal const val CHAT_PAGE = 50

private const val STREAM_CHUNK = 65536

/// Client for streamed uploads: a long read timeout, no overall call timeout,
/// and no retry on connection failure.
private val uploadClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.MINUTES)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()
}

/// Streams [media] to [url] with a PUT, reporting progress through [onProgress],
/// and throws [UploadRefused] when the response is not successful.
///
/// The body streams inside a blocking execute(), so the call is cancelled as
/// soon as the calling coroutine's job starts cancelling; that interrupts the
/// transfer mid-stream.
@OptIn(InternalCoroutinesApi::class)
suspend fun putUploadStream(
    url: String,
    media: ChatMedia,
    onProgress: (Long) -> Unit,
): Unit = withContext(Dispatchers.IO) {
    val call = uploadClient.newCall(
        Request.Builder()
            .url(uploadTarget(url))
            .put(StreamBody(media, onProgress))
            .build(),
    )
    val stop = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { call.cancel() }
    try {
        call.execute().use { response ->
            if (!response.isSuccessful) throw UploadRefused(response.code)
        }
    } finally {
        stop?.dispose()
    }
    Unit
}

/// Uploads [bytes] in a single PUT with the [mime] content type, and throws
/// [UploadRefused] when the response is not successful.
suspend fun putUploadBytes(
    url: String,
    mime: String,
    bytes: ByteArray,
): Unit = withContext(Dispatchers.IO) {
    OkHttpClient().newCall(
        Request.Builder()
            .url(uploadTarget(url))
            .put(bytes.toRequestBody(mime.toMediaType()))
            .build(),
    ).execute().use { response ->
        if (!response.isSuccessful) throw UploadRefused(response.code)
    }
    Unit
}

/// Pins an upload URL to [base]'s origin.
///
/// A relative [url] is resolved against [base]. When the resulting path lies
/// under /v1/uploads/, its path and query are moved onto [base]; any other URL,
/// or one that cannot be parsed, is returned as it was given.
internal fun uploadTarget(url: String, base: String = NetworkModule.baseUrl): String {
    val baseUrl = base.toHttpUrlOrNull() ?: return url
    val incoming = url.toHttpUrlOrNull() ?: baseUrl.resolve(url) ?: return url
    return if (incoming.encodedPath.startsWith("/v1/uploads/")) {
        baseUrl.newBuilder()
            .encodedPath(incoming.encodedPath)
            .encodedQuery(incoming.encodedQuery)
            .build()
            .toString()
    } else url
}

/**
 * Every call throws on a non-success response rather than returning null.
 */
class ChatRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val chat: ChatApi,
    private val uploads: UploadsApi,
    private val putStream: suspend (String, ChatMedia, (Long) -> Unit) -> Unit = ::putUploadStream,
    val images: ChatImages? = null,
    private val analytics: Analytics = Analytics.None,
) {
    // Resolves the caller's active trip (preferring the current trip), then
    // its newest messages and the trip's members.
    suspend fun load(): ChatData {
        val self = me.getMe().orThrow()
        val active = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
        // If currentTripId is null or names a trip that isn't active, the first active trip is
        // used. With no active trips, no messages or members are fetched and the lists stay empty.
        val trip =
            active.firstOrNull { it.id == self.currentTripId } ?: active.firstOrNull()
                ?: return ChatData(null, self.id, emptyList(), emptyList())
        val messages = chat.listMessages(trip.id).orThrow()
        val members = trips.listMembers(trip.id).orThrow()
        return ChatData(trip.id, self.id, messages, members)
    }

    // Newest page of messages.
    suspend fun latest(tripId: UUID): List<Message> = chat.listMessages(tripId).orThrow()

    // The page of messages older than `before`.
    suspend fun older(
        tripId: UUID,
        before: OffsetDateTime,
    ): List<Message> = chat.listMessages(tripId, before).orThrow()

    // Sends one message and returns the server's created row.
    // Fires the `message_sent` event only once the server accepts it.
    suspend fun send(
        tripId: UUID,
        body: MessageCreate,
    ): Message {
        val message = chat.sendMessage(tripId, body).orThrow()
        // Tracked after orThrow, so failed sends are never counted.
        analytics.track(EventRequest.Name.message_sent)
        return message
    }

    // Uploads picked media and returns the upload id: reserve a PUT URL,
    // then stream the bytes to it.
    suspend fun upload(
        media: ChatMedia,
        onProgress: (Long) -> Unit = {},
    ): UUID {
        val created = uploads.createUpload(UploadCreate(mime = media.mime, sizeBytes = media.sizeBytes)).orThrow()
        // If streaming throws, the exception propagates and the reserved upload id is not
        // returned.
        putStream(created.putUrl, media, onProgress)
        return created.id
    }

    // Edits a message; the server returns the updated row.
    suspend fun edit(
        messageId: UUID,
        body: String,
    ): Message = chat.editMessage(messageId, MessageEdit(body)).orThrow()

    // Reaction toggles. Each sends the signed-in member's reaction to the server.
    suspend fun addReaction(
        messageId: UUID,
        emoji: String,
    ) = chat.addReaction(messageId, emoji).orThrowUnit()

    suspend fun removeReaction(
        messageId: UUID,
        emoji: String,
    ) = chat.removeReaction(messageId, emoji).orThrowUnit()

    // Marks the trip's chat as read.
    suspend fun markRead(tripId: UUID) = chat.markChatRead(tripId).orThrowUnit()

    /**
     * A non-2xx response throws the error built by failureOf. A 2xx response with no body also
     * throws, through checkNotNull.
     */
    private fun <T> Response<T>.orThrow(): T {
        if (!isSuccessful) throw failureOf(this)
        return checkNotNull(body())
    }

    /**
     * The body is never read, so a successful response with an empty body still counts as success.
     */
    private fun Response<Unit>.orThrowUnit() {
        if (!isSuccessful) throw failureOf(this)
    }
}
