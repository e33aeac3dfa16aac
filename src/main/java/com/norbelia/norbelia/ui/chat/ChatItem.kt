package com.norbelia.norbelia.ui.chat

import com.norbelia.norbelia.data.api.models.Message

/**
 * آیتم‌های لیست چت: پیام ارسال‌شده یا پیام در حال ارسال.
 */
internal sealed interface ChatItem {
    val key: String

    data class Sent(val message: Message) : ChatItem {
        override val key get() = message.id.toString()
    }

    data class Going(val pending: PendingMessage) : ChatItem {
        /**
         * The prefix keeps pending keys apart from sent message ids, so lazy list keys stay
         * distinct.
         */
        override val key get() = "pending-${pending.localId}"
    }
}
