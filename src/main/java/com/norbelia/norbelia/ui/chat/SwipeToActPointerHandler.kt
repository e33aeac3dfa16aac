/*
 * Turns horizontal drags on a chat message into reply or edit actions. Each move scales the drag
 * by 0.6, clamps the running offset to plus or minus 1.4 times trigger (zero to cap when editing
 * is off), snaps the shared Animatable there, and sets the shared armed flag once the magnitude
 * reaches trigger. Release picks an action from the final offset, clears armed and springs back;
 * cancel only animates back.
 */
package com.norbelia.norbelia.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * The drag-gesture pointer-input handler for [SwipeToAct]: a horizontal-drag recognizer with an
 * overdrag cap past [trigger], driving the shared [offset] [Animatable], arming once the offset
 * reaches [trigger], firing reply or edit on release, and honouring [canEdit].
 */
internal class SwipeToActPointerHandler(
    private val armed: MutableState<Boolean>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val trigger: Float,
    private val canEdit: Boolean,
    private val onReply: () -> Unit,
    private val onEdit: () -> Unit,
    private val scope: CoroutineScope,
    private val haptic: HapticFeedback,
) : PointerInputEventHandler {
    /**
     * detectHorizontalDragGestures handles one drag after another, so this suspends until the
     * pointer-input scope is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // With trigger 100 the cap is 140; a 50 px drag from 0 moves the offset to 30, and haptics
        // fire only when the offset first crosses 100.
        detectHorizontalDragGestures(
            onDragStart = { armed.value = false },
            onDragEnd = {
                when (swipeAction(offset.value, trigger, canEdit)) {
                    // The action is chosen by swipeAction from the offset at release, not from the
                    // armed flag.
                    SwipeAction.Reply -> onReply()
                    SwipeAction.Edit -> onEdit()
                    // Armed is still cleared and the offset still springs back below.
                    SwipeAction.None -> Unit
                }
                armed.value = false
                scope.launch { offset.animateTo(0f, spring(stiffness = Spring.StiffnessMedium)) }
            },
            onDragCancel = { scope.launch { offset.animateTo(0f) } },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                val cap = trigger * 1.4f // small overdrag past the threshold, with drag resistance
                val target = (offset.value + dragAmount * 0.6f).coerceIn(if (canEdit) -cap else 0f, cap)
                val nowArmed = kotlin.math.abs(target) >= trigger
                if (nowArmed && !armed.value) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                armed.value = nowArmed
                scope.launch { offset.snapTo(target) }
            },
        )
    }
}
