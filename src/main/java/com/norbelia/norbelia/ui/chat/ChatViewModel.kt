/*
 * Keeps the chat screen state for one trip in a StateFlow and drives it from repository calls,
 * realtime events and pushed messages. On construction it shows any cached conversation first,
 * then fetches fresh data and subscribes to the trip's realtime channel. ChatLive reports typing,
 * messages, reactions and changes back into receive, receiveReaction and refresh. A send first
 * becomes a PendingMessage, then a delivery uploads its media and posts it under sendLock, and the
 * server's message replaces the pending copy. Every update replaces _state.value with a copy, and
 * the visible flag decides whether reads are marked.
 */
package com.norbelia.norbelia.ui.chat

import android.graphics.Bitmap
import android.os.SystemClock
import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.auth.ApiFailure
import com.norbelia.norbelia.data.cache.TabCache
import com.norbelia.norbelia.data.chat.CHAT_PAGE
import com.norbelia.norbelia.data.chat.ChatData
import com.norbelia.norbelia.data.chat.ChatMedia
import com.norbelia.norbelia.data.chat.ChatRepository
import com.norbelia.norbelia.data.chat.MediaProblem
import com.norbelia.norbelia.data.chat.PHOTO_MAX_COUNT
import com.norbelia.norbelia.data.chat.PushedMessages
import com.norbelia.norbelia.data.chat.ReactionChange
import com.norbelia.norbelia.data.chat.UploadRefused
import com.norbelia.norbelia.data.chat.normalizeMessage
import com.norbelia.norbelia.data.chat.oldestCreatedAt
import com.norbelia.norbelia.data.chat.withMessage
import com.norbelia.norbelia.data.chat.withReaction
import com.norbelia.norbelia.data.realtime.RealtimeClient
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Compared against differences of the injected now() clock, which defaults to elapsedRealtime, so
 * the gap is measured in milliseconds of uptime.
 */
private const val TYPING_GAP_MS = 2_500L

/**
 * The smallest rise in upload fraction that is reported: from 0, a fraction of 0.004 stays silent,
 * and 0.012 is reported and becomes the new baseline.
 */
private const val PROGRESS_STEP = 0.01f

/** Chat state for the current trip: messages, draft, pending sends and live updates. */
class ChatViewModel(
    internal val repository: ChatRepository,
    private val realtime: RealtimeClient,
    private val scope: CoroutineScope,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val thumbnail: suspend (ChatMedia) -> Bitmap? = { null },
    private val cache: TabCache<ChatData>? = null,
    private val pushed: Flow<Message> = PushedMessages.messages,
    private val reconnects: Flow<Unit> = emptyFlow(),
) {
    // Internal and mutable so that ReactionToggle and RefreshTrigger in this package can read and
    // replace it, while the screen only sees the read-only state.
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /** One delivery in flight at a time. */
    private val sendLock = Mutex()

    /** Whether the chat is on screen; reads are only marked then. */
    private var visible = false
    // Starting at 0 means the first non-empty draft signals at once, provided the clock already
    // reads above 2500.
    private var lastTypingSent = 0L
    // Running delivery jobs keyed by pending localId, so discard can cancel one; each job removes
    // its own entry when it ends.
    private val deliveries = mutableMapOf<String, Job>()

    // Trip and user are read through lambdas, so ChatLive always sees the current state; its
    // callbacks lead back into this class.
    private val live =
        ChatLive(
            realtime = realtime,
            now = now,
            tripId = { _state.value.data?.tripId },
            selfId = { _state.value.data?.currentUserId },
            onTyping = { ids -> _state.value = _state.value.copy(typingUserIds = ids) },
            onChanged = { refresh(it) },
            onMessage = { trip, message, show -> receive(trip, message, show) },
            onReaction = { trip, change -> receiveReaction(trip, change) },
        )

    init {
        start()
        live.start(scope)
        // Messages from push notifications are handed to live rather than straight to receive.
        scope.launch { pushed.collect { live.message(it) } }
        scope.launch {
            reconnects.collect {
                // While the chat is on screen, a reconnect pulls what was missed and marks it read.
                if (!visible) return@collect
                val tripId = _state.value.data?.tripId
                if (tripId != null) refresh(tripId)
            }
        }
    }

    private fun start() {
        scope.launch {
            val cached = cache?.read()
            // The cache is used only if no fetched data arrived first. A full page (at least
            // CHAT_PAGE) counts as a sign that older messages exist, the same rule fetch uses.
            if (cached != null && _state.value.data == null) {
                _state.value = ChatUiState(loading = false, data = cached, hasMore = cached.messages.size >= CHAT_PAGE, refreshing = true)
            }
            // With a cached copy shown, a failed fetch keeps it on screen instead of switching to
            // the error state.
            fetch(keepSaved = cached != null)
        }
    }

    /** Loads on first show; otherwise refreshes and marks read when shown. */
    fun setVisible(value: Boolean) {
        this.visible = value
        // A first show after a failed load (no data, not loading) retries the load. While the
        // first load is still running nothing happens, and hiding only clears the flag.
        if (value && _state.value.data == null && !_state.value.loading) {
            load()
        } else {
            val data = _state.value.data ?: return
            val tripId = data.tripId ?: return
            if (value) {
                scope.launch {
                    refreshVisible(tripId)
                    // A markRead failure is swallowed so it cannot cancel the scope or surface as
                    // an error.
                    runCatching { repository.markRead(tripId) }
                }
            }
        }
    }

    fun load() {
        // Resets the whole state, so draft, pending sends and older pages are dropped, and live is
        // cleared before the cache and the fetch.
        _state.value = ChatUiState(loading = true)
        live.clear()
        scope.launch {
            cache?.clear() // Refresh means refresh
            // keepSaved is false here, so a failure now shows the error state.
            fetch(keepSaved = false)
        }
    }

    /** Updates the draft and sends a typing signal at most every 2.5 seconds. */
    fun onDraft(value: String) {
        _state.value = _state.value.copy(draft = value, sendFailed = false)
        val tripId = _state.value.data?.tripId ?: return
        // With the last signal at 10_000, a keystroke at 12_000 (gap 2000) sends nothing, and one
        // at 12_600 sends. Clearing the draft never signals.
        if (value.isNotEmpty() && now() - lastTypingSent > TYPING_GAP_MS) {
            lastTypingSent = now()
            realtime.typing(tripId.toString())
        }
    }

    fun replyTo(message: Message?) {
        // Replying and editing exclude each other, so choosing one clears the other.
        _state.value = _state.value.copy(replyTo = message, editing = null)
    }

    fun startEdit(message: Message) {
        // The edited body is loaded into the draft, and picked media is dropped because an edit
        // only changes the text.
        _state.value = _state.value.copy(editing = message, replyTo = null, draft = message.body, media = emptyList())
    }

    fun cancelEdit() {
        _state.value = _state.value.copy(editing = null, draft = "")
    }

    /** Adds a picked item to the draft, up to five. */
    fun addMedia(media: ChatMedia) {
        // At the limit the item is not added and LIMIT is shown; a successful add clears any
        // earlier problem.
        if (_state.value.media.size >= PHOTO_MAX_COUNT) {
            _state.value = _state.value.copy(mediaProblem = MediaProblem.LIMIT)
            return
        }
        _state.value = _state.value.copy(media = _state.value.media + media, mediaProblem = null)
    }

    /** The picker refused a pick before it could join. */
    fun mediaRefused(problem: MediaProblem) {
        _state.value = _state.value.copy(mediaProblem = problem)
    }

    fun removeMedia(index: Int) {
        // An index outside the list leaves it unchanged.
        _state.value = _state.value.copy(media = _state.value.media.filterIndexed { i, _ -> i != index })
    }

    /** Sends the draft, or saves the edit when a message is being edited. */
    fun send(text: String = _state.value.draft) {
        val tripId = _state.value.data?.tripId ?: return
        val body = normalizeMessage(text)
        // An edit goes to saveEdit before the emptiness check below, because saveEdit weighs the
        // message's existing attachments instead.
        _state.value.editing?.let { return saveEdit(it, body) }
        val media = _state.value.media
        if (body.isEmpty() && media.isEmpty()) return

        // Shown as pending right away; the box clears.
        val pending =
            PendingMessage(
                localId = UUID.randomUUID().toString(),
                body = body,
                replyToId = _state.value.replyTo?.id,
                media = media.map { PendingMedia(it) },
                createdAt = OffsetDateTime.now(),
            )
        // Draft, reply and media are cleared at once, so the next message can be written while
        // this one is delivered.
        _state.value =
            _state.value.copy(draft = "", replyTo = null, media = emptyList(), pending = _state.value.pending + pending, sendFailed = false, mediaProblem = null)
        deliver(tripId, pending.localId)
    }

    fun retry(localId: String) {
        val tripId = _state.value.data?.tripId ?: return
        // The PendingMedia entries keep their upload ids, so the new delivery only uploads the
        // files that had not finished.
        updatePending(localId) { it.copy(state = PendingState.SENDING) }
        deliver(tripId, localId)
    }

    /** Cancels and drops a message that has not been sent. */
    fun discard(localId: String) {
        // A running delivery is cancelled, and the entry is removed whether or not a job existed.
        deliveries.remove(localId)?.cancel()
        _state.value = _state.value.copy(pending = _state.value.pending.filterNot { p -> p.localId == localId })
    }

    private fun deliver(
        tripId: UUID,
        localId: String,
    ) {
        // Every delivery waits on sendLock, so queued messages reach the server one after another.
        // Only the three listed failures mark the message FAILED. Cancellation from discard passes
        // through, and finally drops the job entry either way.
        deliveries[localId] =
            scope.launch {
                sendLock.withLock {
                    try {
                        deliverNow(tripId, localId)
                    } catch (_: UploadRefused) {
                        fail(localId, SendProblem.PHOTO)
                    } catch (_: ApiFailure) {
                        fail(localId, SendProblem.GENERIC)
                    } catch (_: java.io.IOException) {
                        fail(localId, SendProblem.NETWORK)
                    } finally {
                        deliveries.remove(localId)
                    }
                }
            }
    }

    private suspend fun deliverNow(
        tripId: UUID,
        localId: String,
    ) {
        // The message may have been discarded while this delivery waited for the lock.
        val pending = _state.value.pending.firstOrNull { it.localId == localId } ?: return

        // Each finished upload keeps its id, so a retry never sends a file twice.
        val ids =
            pending.media.mapIndexed { index, item ->
                item.uploadId ?: run {
                    var shown = 0f
                    val id =
                        repository.upload(item.media) { sent ->
                            val fraction = (sent.toFloat() / item.media.sizeBytes.coerceAtLeast(1)).coerceAtMost(1f)
                            if (fraction - shown >= PROGRESS_STEP) {
                                shown = fraction
                                // Each reported step is written to state in its own coroutine
                                // rather than inside the upload callback.
                                scope.launch { setProgress(localId, index, fraction) }
                            }
                        }
                    // The id is stored as soon as this file finishes, so a later failure in
                    // another file or in the send keeps it for retry.
                    updatePending(localId) { p ->
                        p.withMedia(index) { it.copy(uploadId = id, progress = 1f) }
                    }
                    // Seeds the image cache with a local thumbnail of the upload.
                    thumbnail(item.media)?.let { repository.images?.seed(id, it) }
                    id
                }
            }

        // An empty body and an empty id list are sent as null rather than as empty values.
        val sent =
            repository.send(
                tripId,
                MessageCreate(
                    body = pending.body.ifEmpty { null },
                    replyToId = pending.replyToId,
                    uploadIds = ids.ifEmpty { null },
                ),
            )
        // The sent message replaces its pending copy.
        val current = _state.value
        val data = current.data
        // The sent message goes to the front, and distinctBy keeps that copy if realtime already
        // delivered the same id.
        _state.value =
            current.copy(
                data = data?.copy(messages = (listOf(sent) + data.messages).distinctBy { it.id }),
                pending = current.pending.filterNot { it.localId == localId },
            )
        if (visible) runCatching { repository.markRead(tripId) }
    }

    private fun fail(
        localId: String,
        problem: SendProblem,
    ) {
        // The FAILED state keeps the upload ids and the problem, so retry can resume and the
        // screen can tell what went wrong.
        updatePending(localId) { it.copy(state = PendingState.FAILED, problem = problem) }
    }

    internal fun setProgress(
        localId: String,
        index: Int,
        fraction: Float,
    ) {
        // Internal so that UploadProgressUpdate can call it.
        updatePending(localId) { p -> p.withMedia(index) { it.copy(progress = fraction) } }
    }

    private fun PendingMessage.withMedia(
        index: Int,
        change: (PendingMedia) -> PendingMedia,
    ) = copy(media = media.mapIndexed { i, item -> if (i == index) change(item) else item })

    private fun updatePending(
        localId: String,
        change: (PendingMessage) -> PendingMessage,
    ) {
        val state = _state.value
        // An unknown localId changes nothing.
        _state.value = state.copy(pending = _state.value.pending.map { if (it.localId == localId) change(it) else it })
    }

    /** The new message when the ids match, otherwise the old one. */
    private fun swap(
        old: Message,
        message: Message,
    ) = if (old.id == message.id) message else old

    private fun saveEdit(
        message: Message,
        body: String,
    ) {
        // A change that would leave the message with no text and no attachments is ignored, and
        // edit mode stays on.
        if (body.isEmpty() && message.attachments.isEmpty()) return
        _state.value = _state.value.copy(editing = null, draft = "", sendFailed = false)
        // An unchanged body closes edit mode without calling the server.
        if (body == message.body) return
        // The local copy is replaced by the server's answer, or by the original if the edit fails.
        apply(message.copy(body = body, editedAt = OffsetDateTime.now())) // Shown before the server answers
        scope.launch {
            try {
                apply(repository.edit(message.id, body))
            } catch (_: ApiFailure) {
                editFailed(message, SendProblem.GENERIC)
            } catch (_: java.io.IOException) {
                editFailed(message, SendProblem.NETWORK)
            }
        }
    }

    private fun editFailed(
        original: Message,
        problem: SendProblem,
    ) {
        apply(original)
        _state.value = _state.value.copy(sendFailed = true, sendProblem = problem)
    }

    // Replaces the message with the same id in both the current list and older pages; ids in
    // neither list and a missing conversation change nothing.
    private fun apply(message: Message) {
        val current = _state.value
        val data = current.data ?: return
        _state.value =
            current.copy(
                data = data.copy(messages = data.messages.map { swap(it, message) }),
                older = current.older.map { swap(it, message) },
            )
    }

    fun loadOlder() {
        val data = _state.value.data ?: return
        val tripId = data.tripId ?: return
        val current = _state.value
        // Prevents overlapping loads and loading past the end.
        if (current.loadingOlder || !current.hasMore) return
        // The cursor is the oldest timestamp across both lists; with no messages there is nothing
        // to page from.
        val before = oldestCreatedAt(data.messages + current.older) ?: return
        _state.value = _state.value.copy(loadingOlder = true)
        scope.launch {
            try {
                val page = repository.older(tripId, before)
                val s = _state.value
                if (s.data?.tripId != tripId) return@launch // Another trip was loaded meanwhile
                // Drops duplicates by id
                val merged = (s.older + page).distinctBy { it.id }
                // A page shorter than CHAT_PAGE ends paging. On failure only loadingOlder is
                // reset, so hasMore still allows another try.
                _state.value = s.copy(older = merged, hasMore = page.size >= CHAT_PAGE, loadingOlder = false)
            } catch (_: ApiFailure) {
                _state.value = _state.value.copy(loadingOlder = false)
            } catch (_: java.io.IOException) {
                _state.value = _state.value.copy(loadingOlder = false)
            }
        }
    }

    fun toggleReaction(
        messageId: UUID,
        emoji: String,
        mine: Boolean,
    ) {
        val tripId = _state.value.data?.tripId ?: return
        // The network call and the local update run inside ReactionToggle.
        scope.launch(block = ReactionToggle(mine, this, messageId, emoji, tripId))
    }

    private suspend fun fetch(keepSaved: Boolean) {
        try {
            val data = repository.load()
            // A fresh state is built, so every field other than loading, data and hasMore returns
            // to its default.
            _state.value = ChatUiState(loading = false, data = data, hasMore = data.messages.size >= CHAT_PAGE)
            cache?.write(data)
            val tripId = data.tripId ?: return
            // The subscription and the read mark need a trip; without one the fetch stops here.
            realtime.subscribe(tripId.toString())
            if (visible) runCatching { repository.markRead(tripId) }
        } catch (_: ApiFailure) {
            // Keep what is saved: a failed pull must not wipe last visit's conversation.
            _state.value = if (keepSaved) _state.value.copy(refreshing = false) else ChatUiState(loading = false, error = true)
        } catch (_: java.io.IOException) {
            _state.value = if (keepSaved) _state.value.copy(refreshing = false) else ChatUiState(loading = false, error = true)
        }
    }

    private suspend fun refreshVisible(tripId: UUID) {
        if (_state.value.data == null) return
        // The flag is cleared in finally, even if the refresh is cancelled.
        _state.value = _state.value.copy(refreshing = true)
        try {
            refresh(tripId)
        } finally {
            _state.value = _state.value.copy(refreshing = false)
        }
    }

    /** Pulls the latest messages; reloads everything when a sender is not a known member. */
    internal suspend fun refresh(tripId: UUID) {
        // Needs loaded data for the member list that decides between the two paths below.
        val data = _state.value.data ?: return
        try {
            val latest = repository.latest(tripId)
            // An unknown sender means the member list is out of date.
            val updated =
                if (latest.any { message -> data.members.none { it.userId == message.senderId } }) {
                    repository.load()
                } else {
                    data.copy(messages = latest)
                }
            // Both the result and the current state must still belong to this trip.
            if (updated.tripId != tripId || _state.value.data?.tripId != tripId) return // Another trip was loaded meanwhile
            _state.value = _state.value.copy(data = updated)
            cache?.write(updated)
            if (visible) runCatching { repository.markRead(tripId) }
        } catch (_: ApiFailure) {
            // Ignored
        } catch (_: java.io.IOException) {
        }
    }

    internal suspend fun receive(
        tripId: UUID,
        message: Message,
        isNew: Boolean,
    ) {
        val current = _state.value
        val data = current.data ?: return
        // Events for any other trip are dropped.
        if (data.tripId != tripId || message.tripId != tripId) return

        // arrived means the id is in the current list; edited means it is only among older pages.
        val arrived = data.messages.any { it.id == message.id }
        val edited = current.older.any { it.id == message.id }
        if (!arrived && !edited) {
            if (!isNew) return // An update to a message this list does not hold
            // Own message while sends are pending; the delivery adds it
            if (message.senderId == data.currentUserId && current.pending.isNotEmpty()) return
            if (data.members.none { it.userId == message.senderId }) {
                // An unknown sender triggers refresh, which reloads members, instead of inserting
                // the message.
                refresh(tripId)
                return
            }
        }
        // Matches in older pages are swapped in place; anything else is merged into the current
        // list by withMessage.
        val updated = if (edited) data else data.copy(messages = withMessage(data.messages, message))
        _state.value = current.copy(data = updated, older = if (edited) current.older.map { swap(it, message) } else current.older)
        cache?.write(updated)
        // Reads are marked only for new messages while the chat is visible.
        if (visible && isNew) runCatching { repository.markRead(tripId) }
    }

    internal suspend fun receiveReaction(
        tripId: UUID,
        change: ReactionChange,
    ) {
        val current = _state.value
        val data = current.data ?: return
        if (data.tripId != tripId) return
        // The change is applied to both lists, but only data is cached, so older pages are not
        // saved.
        val updated = data.copy(messages = data.messages.map { withReaction(it, change) })
        _state.value = current.copy(data = updated, older = current.older.map { withReaction(it, change) })
        cache?.write(updated)
    }
}
