package com.norbelia.norbelia.ui.chat

// Maps a row index to its LazyColumn key via the supplied key function.
internal class MessageListKey(
    private val key: (Int, ChatItem) -> Any,
    private val items: List<ChatItem>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items, so the key list must match the rendered list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
