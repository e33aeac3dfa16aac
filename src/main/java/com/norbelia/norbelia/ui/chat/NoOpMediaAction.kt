/*
 * A suspend media action that ignores its input and returns null.
 */
package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.chat.ChatMedia

internal class NoOpMediaAction : suspend (ChatMedia) -> Any? {
    override suspend fun invoke(media: ChatMedia): Any? = null
}
