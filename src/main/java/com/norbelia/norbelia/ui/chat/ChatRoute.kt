package com.norbelia.norbelia.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.chat.ChatMedia
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.chat.MediaProblem
import com.norbelia.norbelia.data.chat.mediaProblem
import com.norbelia.norbelia.data.chat.uploadMime
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The chat screen's model; null where none is provided, and then the route shows nothing. */
val LocalChatViewModel = staticCompositionLocalOf<ChatViewModel?> { null }

/**
 * The chat screen's route. It reports the screen's visibility to the model, runs
 * the Android photo picker, the full-screen viewer and the saving of media, then
 * hands everything to the stateless [ChatScreen].
 */
@Composable
fun ChatRoute(
    repository: ChatRepository,
    onBell: () -> Unit,
    onGoHome: () -> Unit = {},
) {
    // Without a provided model, the route returns before any effect or launcher is registered.
    val viewModel = LocalChatViewModel.current ?: return
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The model is told when the screen is started and when it is stopped or left.
    LifecycleStartEffect(viewModel) {
        viewModel.setVisible(true)
        onStopOrDispose { viewModel.setVisible(false) }
    }

    // The system photo picker: up to five images and videos. Each picked URI is
    // checked and added to the draft in [pick].
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(5),
    ) { picked ->
        for (uri in picked) context.pick(viewModel, uri)
    }

    // The attachment shown full screen, and the file waiting to be saved.
    var viewing by remember { mutableStateOf<MediaTile?>(null) }
    var toSave by remember { mutableStateOf<Pair<File, String>?>(null) }

    // The destination is null when the user cancels. The pending file is cleared first in every
    // case, so a later result never reuses an earlier file.
    val saver = rememberLauncherForActivityResult(SaveFile()) { destination ->
        val source = toSave
        toSave = null
        if (destination != null && source != null) {
            scope.launch {
                // The copy runs off the main thread, and the toast is shown back in the
                // composition's scope.
                val saved = withContext(Dispatchers.IO) {
                    context.copyTo(source.first, destination)
                }
                context.toast(if (saved) R.string.chat_media_saved else R.string.chat_media_save_failed)
            }
        }
    }

    fun onSave(tile: MediaTile) {
        scope.launch {
            // The tile's file is fetched first; only then is a destination asked for.
            val file = tile.uploadId?.let { repository.images?.file(it, tile.extension) }
            // This covers a tile without an upload id, a missing image store, or a file that could
            // not be fetched.
            if (file == null) {
                context.toast(R.string.chat_media_save_failed)
                return@launch
            }
            val mime = mimeOfExtension(tile.extension)
            // This must be set before the launch below, because the result callback reads it to
            // know what to copy.
            toSave = file to mime
            // The suggested name uses today's date and at most the first four characters of the
            // tile key. For example, a key "ab" is used whole.
            saver.launch(
                mime to "norbelia-${LocalDate.now()}-${tile.key.take(4)}.${tile.extension}",
            )
        }
    }

    CompositionLocalProvider(LocalChatImages provides repository.images) {
        ChatScreen(
            state = state,
            onRetry = viewModel::load,
            onBell = onBell,
            onDraft = viewModel::onDraft,
            onSuggest = { viewModel.send(it) },
            onSend = viewModel::send,
            onReply = viewModel::replyTo,
            onClearReply = { viewModel.replyTo(null) },
            onEdit = viewModel::startEdit,
            onCancelEdit = viewModel::cancelEdit,
            onToggleReaction = viewModel::toggleReaction,
            onLoadOlder = viewModel::loadOlder,
            onAttach = {
                picker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            },
            onRemoveMedia = viewModel::removeMedia,
            onRetryPending = viewModel::retry,
            onDiscardPending = viewModel::discard,
            media = MediaActions(
                onOpen = { viewing = it },
                onSave = ::onSave,
            ),
            onGoHome = onGoHome,
        )

        viewing?.let { tile ->
            MediaViewer(
                tile = tile,
                images = repository.images,
                onSave = { onSave(tile) },
                onClose = { viewing = null },
            )
        }
    }
}

/**
 * Adds one picked item to the draft. Its name, MIME type and size come from the
 * provider; when the provider states no size, it is read from the file descriptor,
 * and it stays -1 when that fails too. Refused items are reported to the model.
 */
private fun Context.pick(viewModel: ChatViewModel, uri: Uri) {
    val resolver = contentResolver
    val mime = resolver.getType(uri)
    // This name is kept when the provider gives no row or a null name.
    var name = "file"
    var bytes = resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            cursor.getString(0)?.let { name = it }
            // Index 1 is SIZE and index 0 is DISPLAY_NAME, in the order of the projection above.
            if (cursor.isNull(1)) -1L else cursor.getLong(1)
        } else {
            -1L
        }
    } ?: -1L

    // A size of zero or a missing size is treated as unknown and read from the descriptor instead.
    // Any exception there, or a null descriptor, leaves it at -1.
    if (bytes <= 0) {
        bytes = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }
            .getOrNull()
            ?: -1L
    }

    // The check receives the number of items already in the draft, alongside the type and size.
    val problem = mediaProblem(mime, bytes, viewModel.state.value.media.size)
    val kind = uploadMime(mime)
    // A type that uploadMime rejects is reported as TYPE even when mediaProblem found nothing
    // wrong.
    if (problem != null || kind == null) {
        viewModel.mediaRefused(problem ?: MediaProblem.TYPE)
        return
    }
    viewModel.addMedia(
        ChatMedia(
            uri = uri.toString(),
            name = name,
            mime = kind,
            sizeBytes = bytes,
            open = {
                resolver.openInputStream(uri)
                    ?: throw IOException("cannot open $uri")
            },
        ),
    )
}

/**
 * This returns false when the target gives no stream or when anything throws. Both streams are
 * closed either way.
 */
private fun Context.copyTo(source: File, target: Uri): Boolean =
    runCatching {
        contentResolver.openOutputStream(target)?.use { output ->
            source.inputStream().use { it.copyTo(output) }
            true
        } ?: false
    }.getOrDefault(false)

private fun Context.toast(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * The match ignores case, so "PNG" gives image/png. Any unlisted extension is saved as image/jpeg.
 */
private fun mimeOfExtension(extension: String): String =
    when (extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        else -> "image/jpeg"
    }
