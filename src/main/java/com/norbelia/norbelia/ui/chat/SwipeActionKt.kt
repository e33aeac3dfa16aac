/*
 * Maps a swipe offset to an action: right past trigger replies, left edits.
 */
@file:JvmName("SwipeActionKt")

package com.norbelia.norbelia.ui.chat

internal fun swipeAction(x: Float, trigger: Float, canEdit: Boolean): SwipeAction = when {
    x >= trigger -> SwipeAction.Reply
    // Trigger 80, x -90: Edit only if editable, else None.
    x <= -trigger && canEdit -> SwipeAction.Edit
    else -> SwipeAction.None
}
