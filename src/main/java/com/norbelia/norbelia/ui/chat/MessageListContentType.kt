package com.norbelia.norbelia.ui.chat

// Content type for a row; all rows share the same (null) content type.
internal class MessageListContentType(
    private val items: List<ChatItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index fails here too, even though every row returns null.
        items[index]
        return null
    }
}
