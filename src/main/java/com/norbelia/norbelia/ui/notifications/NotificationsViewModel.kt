/*
 * Holds the notifications screen state and updates it from repository calls launched in the given
 * scope. Construction starts a load. Both actions first set a flag at once, then launch the call
 * and fold the result or failure into the state. ApiFailure maps to SERVER and IOException to
 * NETWORK; other exceptions are not caught here.
 */
package com.norbelia.norbelia.ui.notifications

import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.notifications.NotificationsRepository
import java.io.IOException
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** ViewModel of the notifications screen. */
class NotificationsViewModel(
    private val repository: NotificationsRepository,
    private val scope: CoroutineScope
) {
    private val _state = MutableStateFlow(NotificationsUiState())

    val state: StateFlow<NotificationsUiState> = _state.asStateFlow()

    init {
        load()
    }

    /** Loads (or reloads) the notifications list. */
    fun load() {
        // Clearing the error hides a previous failure at once, while old items stay visible until
        // the new list arrives.
        _state.update { it.copy(loading = true, error = null) }
        scope.launch {
            try {
                val items = repository.list()
                _state.update { it.copy(loading = false, items = items) }
            } catch (e: ApiFailure) {
                _state.update { it.copy(loading = false, error = NotificationsError.SERVER) }
            } catch (e: IOException) {
                _state.update { it.copy(loading = false, error = NotificationsError.NETWORK) }
            }
        }
    }

    /** Marks every unread notification as read, updating the list locally on success. */
    fun markAllRead() {
        // Ignores repeat taps while a request is running, and does nothing when no item has a null
        // readAt.
        if (_state.value.markingRead || _state.value.unread == 0) return
        _state.update { it.copy(markingRead = true) }
        scope.launch {
            try {
                repository.markAllRead()
                val now = OffsetDateTime.now()
                // Maps over the current state so items that arrived meanwhile are kept; for
                // example, 3 unread out of 5 become 0 unread.
                _state.update { current ->
                    current.copy(
                        items = current.items.map { notification ->
                            if (notification.readAt == null) notification.copy(readAt = now)
                            else notification
                        },
                        markingRead = false
                    )
                }
            } catch (e: ApiFailure) {
                // Items are left as they were, so the unread count does not change.
                _state.update { it.copy(error = NotificationsError.SERVER, markingRead = false) }
            } catch (e: IOException) {
                _state.update { it.copy(error = NotificationsError.NETWORK, markingRead = false) }
            }
        }
    }
}
