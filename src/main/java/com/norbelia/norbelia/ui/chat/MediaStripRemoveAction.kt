/*
 * Binds a fixed index so that each invocation calls onRemove with it.
 */
package com.norbelia.norbelia.ui.chat

internal class MediaStripRemoveAction(
    private val onRemove: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onRemove(index)
}
