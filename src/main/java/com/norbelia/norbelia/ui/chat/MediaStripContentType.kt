package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.chat.ChatMedia

// بدون contentType؛ فقط آیتمِ اندیس خوانده می‌شه.
internal class MediaStripContentType(private val items: List<ChatMedia>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
