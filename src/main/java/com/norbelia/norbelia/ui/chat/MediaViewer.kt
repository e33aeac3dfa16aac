package com.norbelia.norbelia.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.chat.ChatImages

/**
 * A photo or video over the whole screen, with close and save. A photo shows its still; a video
 * is fetched to a file and played. Either that cannot be had shows the open-failed line.
 */
@Composable
fun MediaViewer(
    tile: MediaTile,
    images: ChatImages?,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // A Bitmap or a video Uri once loaded, false when loading failed, null meanwhile.
    val shown by produceState<Any?>(null, tile.key) {
        value = if (tile.video) {
            tile.uploadId?.let { images?.file(it, tile.extension) }?.let(Uri::fromFile)
                ?: tile.localUri?.let(Uri::parse)
        } else {
            tile.uploadId?.let { images?.load(it) }
                ?: tile.localUri?.let { localThumbnail(context, it, false) }
        } ?: false
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("media_viewer")) {
            when (val item = shown) {
                is Bitmap -> Image(
                    bitmap = item.asImageBitmap(),
                    contentDescription = stringResource(R.string.chat_photo_alt),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                is Uri -> AndroidView(
                    factory = { c ->
                        VideoView(c).apply {
                            setMediaController(MediaController(c).also { it.setAnchorView(this) })
                            setVideoURI(item)
                            start()
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                false -> Text(
                    stringResource(R.string.chat_media_open_failed),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
            Row(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                IconButton(onClick = onClose) {
                    Icon(
                        painter = painterResource(R.drawable.ic_hs_close),
                        contentDescription = stringResource(R.string.chat_media_close),
                        tint = Color.White,
                    )
                }
                if (tile.uploadId != null) {
                    TextButton(onClick = onSave) { Text(stringResource(R.string.chat_media_save), color = Color.White) }
                }
            }
        }
    }
}
