/*
 * Turns a sent message's attachments or a pending message's media items into MediaTile values and
 * lays them out in rows of two. Each tile fetches its own bitmap, preferring the uploaded image
 * from LocalChatImages and falling back to a preview of the local file. It then draws either an
 * upload ring that cancels the upload or a play badge for video. A long press on a finished upload
 * opens a menu with a save action.
 */
package com.norbelia.norbelia.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Attachment
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import java.util.UUID

/** One media item, shown from its upload or from its local file. */
data class MediaTile(
    val key: String,
    val uploadId: UUID?,
    val localUri: String?,
    val video: Boolean,
    /** How far an upload is through, or null. */
    val progress: Float?,
    val extension: String,
)

// The thumbnail grid: tile, upload ring and play badge. A single item shows in
// a wide frame; several share a two-column grid of square tiles.

/** Tiles per grid row. */
private const val GROUP_COLUMNS = 2

/** Aspect ratio of a lone tile. */
private const val SINGLE_RATIO = 4f / 3f

/** Gap between tiles, in dp. */
private const val TILE_GAP = 4

/** Tile corner radius. */
private val TILE_RADIUS = 12.dp

/**
 * Sent attachments have no local file or progress; the extension is the text after the file name's
 * last dot, so "trip.jpeg" gives "jpeg", and a name with no dot falls back to "mp4" for video or
 * "jpg" otherwise.
 */
fun tilesOf(message: Message): List<MediaTile> = message.attachments.map {
    MediaTile(
        key = it.id.toString(),
        uploadId = it.uploadId,
        localUri = null,
        video = it.kind == Attachment.Kind.video,
        progress = null,
        extension = it.fileName.substringAfterLast('.', if (it.kind == Attachment.Kind.video) "mp4" else "jpg"),
    )
}

/**
 * Keys combine the pending message's local id with the item index, so each item keeps the same key
 * across recompositions while it is pending. Progress stays set until both an upload id exists and
 * progress reaches 1, so a progress of 1 with no upload id still shows the ring.
 */
fun tilesOf(pending: PendingMessage): List<MediaTile> = pending.media.mapIndexed { i, item ->
    MediaTile(
        key = "${pending.localId}-$i",
        uploadId = item.uploadId,
        localUri = item.media.uri,
        video = item.media.isVideo,
        // A finished upload shows no ring.
        progress = if (item.uploadId != null && item.progress >= 1f) null else item.progress,
        extension = if (item.media.isVideo) "mp4" else "jpg",
    )
}

/**
 * Gives the string resource used as the image's content description.
 */
private fun wordFor(tile: MediaTile): Int =
    if (tile.video) R.string.chat_video_word else R.string.chat_photo_alt

@Composable
fun MediaGrid(
    tiles: List<MediaTile>,
    onOpen: (MediaTile) -> Unit,
    onSave: (MediaTile) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TILE_GAP.dp),
    ) {
        // Three tiles make rows [a, b] and [c]; the second row then gets a blank filler after c.
        tiles.chunked(GROUP_COLUMNS).forEach { rowTiles ->
            Row(horizontalArrangement = Arrangement.spacedBy(TILE_GAP.dp)) {
                rowTiles.forEach { tile ->
                    MediaTileView(
                        tile = tile,
                        onOpen = { onOpen(tile) },
                        onSave = { onSave(tile) },
                        onCancel = onCancel,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(if (tiles.size == 1) SINGLE_RATIO else 1f),
                    )
                }
                // Keep a lone tile in a two-column grid from stretching full width.
                if (rowTiles.size < GROUP_COLUMNS && tiles.size > 1) Box(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun MediaTileView(
    tile: MediaTile,
    onOpen: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repo = LocalChatImages.current
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current

    // The uploaded thumbnail first, then the on-device preview.
    val bitmap by produceState<Bitmap?>(null, tile.key, tile.uploadId, repo) {
        // The block reruns when the key, upload id or image repository changes. If there is no
        // repository, no upload id, or load returns null, it falls back to the local file. Until a
        // value arrives, only the background shows.
        value = tile.uploadId?.let { repo?.load(it, tile.video) }
            ?: tile.localUri?.let { localThumbnail(context, it, tile.video) }
    }

    var menu by remember { mutableStateOf(false) }
    // Any non-null progress counts as uploading, including the 1f a finished item keeps while it
    // still lacks an upload id.
    val uploading = tile.progress != null

    // Taps and long presses are both disabled while uploading, so the early return in onLongClick
    // only matters for a tile with no upload id.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(TILE_RADIUS))
            .background(HamsafarTheme.colors.bg)
            .combinedClickable(
                enabled = !uploading,
                onClick = onOpen,
                onLongClick = {
                    // Only a finished upload offers the menu.
                    if (tile.uploadId == null || tile.progress != null) return@combinedClickable
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    menu = true
                },
            )
            .testTag("media_tile"),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = stringResource(wordFor(tile)),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // While uploading, the ring replaces the play badge and the tile ignores taps.
        tile.progress?.let { UploadRing(it, onCancel, Modifier.align(Alignment.Center)) }
            ?: if (tile.video) PlayBadge(Modifier.align(Alignment.Center)) else Unit

        // Long-press menu: save to device.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // The menu closes before onSave runs.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.chat_media_save)) },
                onClick = {
                    menu = false
                    onSave()
                },
            )
        }
    }
}

/**
 * The upload progress ring with a ✕ that cancels the upload.
 */
@Composable
private fun UploadRing(
    progress: Float,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole 48 dp dark circle is the click target and carries the cancel description, not just
    // the ✕.
    val cancel = stringResource(R.string.chat_media_cancel)
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onCancel)
            .semantics { contentDescription = cancel }
            .testTag("upload_ring"),
        contentAlignment = Alignment.Center,
    ) {
        // A small minimum keeps the ring visible right after the upload starts.
        CircularProgressIndicator(
            progress = { progress.coerceIn(0.04f, 1f) },
            modifier = Modifier.size(40.dp),
            color = Color.White,
            strokeWidth = 3.dp,
            trackColor = Color.White.copy(alpha = 0.3f),
        )
        // No description here, because the enclosing Box already announces cancel.
        Icon(
            painter = painterResource(R.drawable.ic_hs_close),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}

/**
 * The play triangle, white on a dark round backing.
 */
@Composable
fun PlayBadge(modifier: Modifier = Modifier) {
    val play = stringResource(R.string.chat_media_play)
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .semantics { contentDescription = play },
        contentAlignment = Alignment.Center,
    ) {
        // The triangle runs from 20% of the width to the right edge and points right; in 18 dp
        // that spans 3.6 dp to 18 dp, with the tip at mid-height.
        Canvas(Modifier.size(18.dp)) {
            val triangle = Path().apply {
                moveTo(size.width * 0.2f, 0f)
                lineTo(size.width, size.height / 2f)
                lineTo(size.width * 0.2f, size.height)
                close()
            }
            drawPath(triangle, Color.White)
        }
    }
}
