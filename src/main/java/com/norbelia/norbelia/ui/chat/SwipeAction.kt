package com.norbelia.norbelia.ui.chat

/** What a swipe resolves to. */
enum class SwipeAction { Reply, Edit, None }
