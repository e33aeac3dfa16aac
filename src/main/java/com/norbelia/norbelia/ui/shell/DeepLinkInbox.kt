package com.norbelia.norbelia.ui.shell

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norbelia.norbelia.domain.DeepLink

/** Holds a deep link that is waiting to be handled. */
class DeepLinkInbox { var pending by mutableStateOf<DeepLink?>(null) }

/**
 * Defaults to null, so readers outside a provider get no inbox and must handle that. The instance
 * is meant to stay the same; updates go through pending, which is snapshot state.
 */
val LocalDeepLinkInbox = staticCompositionLocalOf<DeepLinkInbox?> { null }
