package com.norbelia.norbelia.data.chat

import android.media.MediaDataSource
import okhttp3.OkHttpClient
import okhttp3.Request

private class RangeSource(
    private val client: OkHttpClient,
    private val url: String,
) : MediaDataSource() {

    /**
     * Negative means unknown. An unknown result is stored as -1, so the next call probes again.
     */
    private var cachedSize = -1L

    override fun getSize(): Long {
        if (cachedSize >= 0) return cachedSize
        // Request a single byte; the total length follows '/' in Content-Range.
        val probe = Request.Builder().url(url).header("Range", "bytes=0-0").build()
        // Falls back to the body length when the server sends no Content-Range.
        return client.newCall(probe).execute().use { response ->
            (response.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                ?: response.body?.contentLength()
                ?: -1L)
                .also { cachedSize = it }
        }
    }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        // Range ends are inclusive: position 100, size 10 gives bytes=100-109.
        val end = position + size - 1
        val request = Request.Builder().url(url).header("Range", "bytes=$position-$end").build()
        return client.newCall(request).execute().use { response ->
            if (response.code == 416) return -1
            val source = response.body?.byteStream() ?: return -1
            var filled = 0
            // A single read may return fewer bytes, so keep reading until full or the body ends.
            while (filled < size) {
                val read = source.read(buffer, offset + filled, size - filled)
                if (read < 0) break
                filled += read
            }
            if (filled == 0) -1 else filled
        }
    }

    override fun close() = Unit
}
