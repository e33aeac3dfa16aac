/*
 * Renders one media thumbnail per list index and wires its remove button to a callback bound to
 * that index.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norbelia.norbelia.data.chat.ChatMedia

internal class MediaStripItemContent(
    private val items: List<ChatMedia>,
    private val onRemove: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items, so items must match the list's item count.
        val media = items[index]
        // اکشن حذف بر اساس onRemove و اندیس remember می‌شه.
        val onRemoveItem = remember(onRemove, index) { MediaStripRemoveAction(onRemove, index) }
        MediaThumb(media, onRemoveItem)
    }
}
