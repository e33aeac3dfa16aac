/*
 * Builds a small bitmap preview of a local image or video, off the main thread on the IO
 * dispatcher, returning null if any step throws or yields nothing. Videos use a sync frame near
 * time zero. Images are decoded twice, first for size and then subsampled, and a third stream read
 * gives the EXIF turn passed to upright.
 */
package com.norbelia.norbelia.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.norbelia.norbelia.data.chat.exifRotation
import com.norbelia.norbelia.data.chat.upright
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val THUMB_PX = 480

/** A downscaled still of something on the device. A video draws its first frame; an
 *  image is decoded small rather than whole and turned upright. Null on any failure. */
suspend fun localThumbnail(
    context: Context,
    uri: String,
    video: Boolean,
): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        if (video) {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(context, Uri.parse(uri))
                    getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    release()
                }
            }
        } else {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass reads only the dimensions into bounds and returns no bitmap.
            resolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var scale = 1
            // Doubles the sample size while halving again keeps the longest side at or above
            // THUMB_PX; e.g. 4000 px wide gives scale 8 and a 500 px decode, and anything under
            // 960 px, or unread bounds of -1, stays at 1.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (scale * 2) >= THUMB_PX) scale *= 2
            resolver
                .openInputStream(Uri.parse(uri))
                ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = scale }) }
                ?.let { bitmap ->
                    val turn = resolver.openInputStream(Uri.parse(uri))?.use { stream -> exifRotation(stream) } ?: 0f
                    upright(bitmap, turn)
                }
        }
    }.getOrNull()
}
