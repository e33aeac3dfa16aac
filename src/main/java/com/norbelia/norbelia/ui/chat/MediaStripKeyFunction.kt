/*
 * Adapts a key function that takes an index and its media into a lookup by index alone.
 */
package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.chat.ChatMedia

internal class MediaStripKeyFunction(
    private val key: (Int, ChatMedia) -> Any,
    private val items: List<ChatMedia>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
