package com.norbelia.norbelia.data.chat

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.InputStream

/** Clockwise degrees the EXIF orientation of [stream] asks for; 0 when it has none. */
fun exifRotation(stream: InputStream): Float =
    when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }

/** [bitmap] turned clockwise by [degrees]; the same bitmap when there is nothing to turn. */
fun upright(bitmap: Bitmap, degrees: Float): Bitmap =
    if (degrees == 0f) bitmap
    else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
