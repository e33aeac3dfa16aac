package com.norbelia.norbelia.data.chat

import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.UploadCreate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.OffsetDateTime
import java.util.UUID

// Pure rules of the chat feature, free of both Android and the network.

/// Folds a live page into the page before it, keeping the first occurrence of
/// every message id.
fun mergeMessages(latest: List<Message>, older: List<Message>): List<Message> {
    val seen = mutableSetOf<UUID>()
    return (latest + older).filter { seen.add(it.id) }
}

/// Messages sorted by their creation timestamp, oldest first.
fun chronological(messages: List<Message>): List<Message> =
    messages.sortedBy { it.createdAt }

/// Maps a content type onto the closed set of upload formats, or null when it
/// is not one of them.
fun uploadMime(contentType: String?): UploadCreate.Mime? = when (contentType) {
    "image/jpeg", "image/jpg" -> UploadCreate.Mime.imageSlashJpeg
    "image/png" -> UploadCreate.Mime.imageSlashPng
    "image/webp" -> UploadCreate.Mime.imageSlashWebp
    "video/mp4" -> UploadCreate.Mime.videoSlashMp4
    "video/webm" -> UploadCreate.Mime.videoSlashWebm
    else -> null
}

fun isVideo(mime: UploadCreate.Mime): Boolean =
    mime == UploadCreate.Mime.videoSlashMp4 || mime == UploadCreate.Mime.videoSlashWebm

/// Upload limits.
const val PHOTO_MAX_BYTES = 5 * 1024 * 1024
const val VIDEO_MAX_BYTES = 100 * 1024 * 1024L
const val PHOTO_MAX_COUNT = 5

fun maxBytesFor(mime: UploadCreate.Mime): Long =
    if (isVideo(mime)) VIDEO_MAX_BYTES else PHOTO_MAX_BYTES.toLong()

/// Why a pick cannot join a draft that already holds [count] items, or null when it can.
/// A size that is unknown (zero or less) counts as a size problem.
fun mediaProblem(contentType: String?, bytes: Long, count: Int): MediaProblem? {
    val mime = uploadMime(contentType) ?: return MediaProblem.TYPE
    return when {
        count >= PHOTO_MAX_COUNT -> MediaProblem.LIMIT
        bytes <= 0 || bytes > maxBytesFor(mime) -> MediaProblem.SIZE
        else -> null
    }
}

/// For how long a typing notice counts as typing.
const val TYPING_TTL_MS = 3000L

/// Zero-width and directional marks that count as blank alongside whitespace:
/// they sit in the Cf category, so a check on whitespace alone passes them.
private val INVISIBLE = setOf('\u200B', '\u200C', '\u200E', '\u200F')

private fun Char.isBlank(): Boolean = isWhitespace() || this in INVISIBLE

/// Normalizes line endings, trims trailing blanks off every line, collapses
/// runs of blank lines into one, and trims blanks at both ends.
fun normalizeMessage(text: String): String {
    // \r\n first, then any lone \r.
    val joined = text.replace("\r\n", "\n").replace('\r', '\n')
        .lines().joinToString("\n") { line ->
            line.trimEnd { it.isBlank() }
        }
    return joined.replace(Regex("\n{3,}"), "\n\n").trim { it.isBlank() }
}

@JvmName("normalizeMessageOf")
fun String.normalizeMessage(): String = normalizeMessage(this)

/// The user id of a typing payload, or null when it is missing or not a UUID.
fun typingUserId(data: JsonObject?): UUID? =
    data?.get("user_id")?.jsonPrimitive?.contentOrNull
        ?.let { runCatching { UUID.fromString(it) }.getOrNull() }

/// Records that [userId] is typing until [until], replacing any earlier mark.
fun noteTyping(current: Map<UUID, Long>, userId: UUID, until: Long): Map<UUID, Long> =
    current + (userId to until)

/// Keeps only the marks that expire after [now].
fun dropExpiredTyping(current: Map<UUID, Long>, now: Long): Map<UUID, Long> =
    current.filterValues { it > now }

/// The creation time of the oldest message, or null when there are none.
fun oldestCreatedAt(messages: List<Message>): OffsetDateTime? =
    chronological(messages).firstOrNull()?.createdAt
