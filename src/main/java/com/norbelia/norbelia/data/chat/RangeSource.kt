package com.norbelia.norbelia.data.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Longest side of a decoded still. */
private const val STILL_PX = 1280
private const val MEMORY_BYTES = 32 * 1024 * 1024
private const val DISK_BYTES = 200L * 1024 * 1024

/**
 * Chat media from the API host (GET v1/uploads/{id} through [client], which carries the bearer):
 * decoded stills in a small memory cache, downloaded files in [cacheDir]/chat-media.
 */
class ChatImages(
    private val client: OkHttpClient,
    private val baseUrl: String,
    cacheDir: File,
) {
    private val dir = File(cacheDir, "chat-media")
    private val memory = object : LruCache<UUID, Bitmap>(MEMORY_BYTES) {
        override fun sizeOf(key: UUID, value: Bitmap) = value.byteCount
    }

    /** A still of the upload: the photo, or a video's poster frame; null when none can be had. */
    suspend fun load(uploadId: UUID, video: Boolean = false): Bitmap? {
        memory.get(uploadId)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching { if (video) poster(uploadId) else photo(uploadId) }.getOrNull()
        }?.also { memory.put(uploadId, it) }
    }

    /** Shows [bitmap] for the upload until its own still is needed again. */
    fun seed(uploadId: UUID, bitmap: Bitmap) {
        memory.put(uploadId, bitmap)
    }

    /** The upload's bytes in a file, downloaded once; null when the download fails. */
    suspend fun file(uploadId: UUID, extension: String): File? = withContext(Dispatchers.IO) {
        runCatching { cached(uploadId) ?: download(uploadId, File(dir, "$uploadId.$extension")) }.getOrNull()
    }

    private fun url(uploadId: UUID) = "${baseUrl}v1/uploads/$uploadId"

    private fun cached(uploadId: UUID): File? =
        dir.listFiles { f -> f.name.startsWith(uploadId.toString()) }?.firstOrNull()

    private fun download(uploadId: UUID, target: File): File {
        dir.mkdirs()
        val part = File(dir, "part-${target.name}")
        client.newCall(Request.Builder().url(url(uploadId)).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("download ${response.code}")
            part.outputStream().use { body.byteStream().copyTo(it) }
        }
        if (!part.renameTo(target)) throw IOException("cannot keep $target")
        trim()
        return target
    }

    private fun photo(uploadId: UUID): Bitmap? {
        val file = cached(uploadId) ?: download(uploadId, File(dir, uploadId.toString()))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var scale = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / scale > STILL_PX) scale *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = scale })
            ?: return null
        return upright(bitmap, file.inputStream().use { exifRotation(it) })
    }

    /** The first frame, read from the cached file or else by ranged requests. */
    private fun poster(uploadId: UUID): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            val file = cached(uploadId)
            if (file != null) retriever.setDataSource(file.path)
            else retriever.setDataSource(RangeSource(client, url(uploadId)))
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            retriever.release()
        }
    }

    /** Keeps the folder under DISK_BYTES, dropping the oldest files first. */
    private fun trim() {
        var total = 0L
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.forEach { f ->
            total += f.length()
            if (total > DISK_BYTES) f.delete()
        }
    }
}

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
