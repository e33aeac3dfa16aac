package com.norbelia.norbelia.ui.chat

/** What a reply preview strip needs: who to attribute, and the line to quote. */
data class ReplyInfo(val name: String, val text: String)
