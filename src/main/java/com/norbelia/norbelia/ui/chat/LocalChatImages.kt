package com.norbelia.norbelia.ui.chat

import androidx.compose.runtime.staticCompositionLocalOf
import com.norbelia.norbelia.data.chat.ChatImages

/** The chat's image pipeline, or null when none is provided. */
val LocalChatImages = staticCompositionLocalOf<ChatImages?> { null }
