package com.norbelia.norbelia.ui.chat

/** What to do with a tile: open it, or save it. */
class MediaActions(
    val onOpen: (MediaTile) -> Unit,
    val onSave: (MediaTile) -> Unit,
)
