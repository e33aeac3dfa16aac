package com.norbelia.norbelia.data.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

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
/// The body streams inside a blocking execute(), so the call is cancelled once
/// the calling coroutine's job completes; that interrupts the transfer
/// mid-stream.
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
    val stop = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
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
internal fun uploadTarget(url: String, base: String = "https://api.service.example/"): String {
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
