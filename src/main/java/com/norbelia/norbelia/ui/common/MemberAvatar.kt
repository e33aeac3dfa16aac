package com.norbelia.norbelia.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.ui.chat.LocalChatImages
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.AvatarColors
import java.util.UUID
import kotlin.ranges.coerceAtLeast

/**
 * A group member's circular avatar. It shows the loaded picture once it is available, and the
 * solid-color initial monogram otherwise — while the bitmap resolves, when no image is attached,
 * or when it cannot be loaded.
 *
 * The image is loaded through [LocalChatImages], keyed by [uploadId].
 *
 * [size] sizes the circle; [fontSize]/[fontWeight] tune the initial's look, and [ring] adds a thin
 * surface-colored border around the circle. Set a [modifier] for layout.
 */
@Composable
fun MemberAvatar(
    uploadId: UUID?,
    initial: String,
    colorIndex: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    fontWeight: FontWeight = FontWeight.Bold,
    ring: Boolean = false,
) {
    val images = LocalChatImages.current
    // Load whenever the upload or the repository changes. null until it resolves (or if it never
    // does) — in which case the colored initial shows.
    val bitmap by produceState<Bitmap?>(null, uploadId, images) {
        // produceState keeps its last value when the keys change, so the previous picture stays
        // until the new load finishes. A null uploadId or a missing repository clears it at once.
        value = if (uploadId != null && images != null) images.load(uploadId) else null
    }
    // Kotlin's % keeps the sign of the left operand, so a negative index is clamped first. With
    // five colors, 7 maps to 2 and -3 maps to 0. AvatarColors must not be empty, or the % throws.
    val (background, foreground) = AvatarColors[colorIndex.coerceAtLeast(0) % AvatarColors.size]
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .testTag("member_avatar"),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property can't be smart-cast to non-null.
        val loaded = bitmap
        if (loaded != null) {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("member_avatar_image"),
                contentScale = ContentScale.Crop,
            )
        } else {
            // An empty initial leaves just the colored circle.
            Text(text = initial, color = foreground, fontSize = fontSize, fontWeight = fontWeight)
        }
        // Drawn last so the ring sits on top of the image edge. It stays inside the clipped
        // circle.
        if (ring) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(2.dp, HamsafarTheme.colors.surface, CircleShape),
            )
        }
    }
}
