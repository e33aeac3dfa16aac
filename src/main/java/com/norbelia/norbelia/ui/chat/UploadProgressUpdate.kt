/*
 * Sets the upload progress of one media item in a pending message, as a suspend block that can be
 * launched in a coroutine scope.
 */
package com.norbelia.norbelia.ui.chat

import kotlinx.coroutines.CoroutineScope

internal class UploadProgressUpdate(
    private val viewModel: ChatViewModel,
    private val localId: String,
    private val index: Int,
    private val fraction: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.setProgress(localId, index, fraction)
    }
}
