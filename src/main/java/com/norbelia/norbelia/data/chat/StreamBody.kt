/*
 * Streams a ChatMedia as an OkHttp request body, copying it to the sink in 64 KiB chunks and
 * reporting the running total after each chunk is written.
 */
package com.norbelia.norbelia.data.chat

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class StreamBody(
    private val media: ChatMedia,
    private val onProgress: (sent: Long) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = media.mime.value.toMediaType()

    override fun contentLength(): Long = media.sizeBytes

    override fun writeTo(sink: BufferedSink) {
        // The count is local, so if writeTo runs again, the stream is reopened and the count
        // restarts at zero.
        var sent = 0L
        media.open().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                onProgress(sent)
            }
        }
    }
}
