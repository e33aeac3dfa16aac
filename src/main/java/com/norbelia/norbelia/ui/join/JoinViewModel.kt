/*
 * Runs the invite-join screen by publishing JoinState values through a StateFlow. Building the
 * object fetches the invite preview at once: success gives Ready, a 404 ApiFailure gives Dead, and
 * other API or IO failures give Offline. From Ready, join moves through Joining to Joined or
 * Failed and logs usage events along the way.
 */
package com.norbelia.norbelia.ui.join

import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.join.JoinPreview
import com.norbelia.norbelia.data.join.JoinRepository
import com.norbelia.norbelia.data.join.JoinStanding
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Màn vào chuyến bằng mã mời. Đọc lời mời trước để hiện chuyến sẽ vào, rồi
 * join khi người dùng đồng ý.
 */
class JoinViewModel(
    private val repository: JoinRepository,
    private val token: String,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<JoinState>(JoinState.Loading)
    val state: StateFlow<JoinState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Resetting to Loading first means a retry from Dead or Offline shows loading again.
        _state.value = JoinState.Loading
        scope.launch {
            _state.value = try {
                val preview = repository.preview(token)
                Usage.invite("opened")
                JoinState.Ready(preview)
            } catch (e: ApiFailure) {
                // Only a 404 marks the invite as gone, so a 500 shows as Offline and can be
                // retried.
                if (e.status == HTTP_NOT_FOUND) JoinState.Dead else JoinState.Offline
            } catch (e: IOException) {
                JoinState.Offline
            }
        }
    }

    fun join() {
        // Doing nothing outside Ready stops a second tap during Joining or after Joined from
        // sending another join.
        val ready = _state.value as? JoinState.Ready ?: return
        val preview = ready.preview ?: return
        // Any standing other than New leaves the state at Ready.
        if (preview.standing != JoinStanding.New) return
        scope.launch { join(preview) }
    }

    private suspend fun join(preview: JoinPreview) {
        _state.value = JoinState.Joining(preview)
        _state.value = try {
            repository.join(token)
            Usage.invite("joined")
            JoinState.Joined(preview)
        } catch (e: ApiFailure) {
            Usage.invite("failed")
            JoinState.Failed(preview)
        } catch (e: IOException) {
            Usage.invite("failed")
            JoinState.Failed(preview)
        }
    }

    /** Mở chuyến qua repository rồi gọi [then]. */
    fun openTrip(preview: JoinPreview, then: () -> Unit) {
        // then runs only after openTrip returns, so it is skipped if openTrip throws.
        scope.launch {
            repository.openTrip(preview.trip.tripId)
            then()
        }
    }

    private companion object {
        const val HTTP_NOT_FOUND = 404
    }
}
