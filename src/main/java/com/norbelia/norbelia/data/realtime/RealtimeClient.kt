package com.norbelia.norbelia.data.realtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Holds one WebSocket to the realtime service, reconnecting with backoff while a connection
 * is wanted.
 */
class RealtimeClient(
    private val http: OkHttpClient,
    private val url: String,
    private val accessToken: () -> String?,
    private val scope: CoroutineScope,
) {
    /**
     * There is no replay. tryEmit drops an event when no one is collecting or all 64 slots are
     * full.
     */
    private val _events = MutableSharedFlow<ServerFrame.Event>(
        extraBufferCapacity = EVENT_BUFFER,
    )
    val events: SharedFlow<ServerFrame.Event> = _events.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * Kept across reconnects and re-sent after every Authenticated frame.
     */
    private val trips = mutableSetOf<String>()
    private var socket: WebSocket? = null
    private var wanted = false
    private var retryDelayMs = MIN_RETRY_MS
    private var heartbeat: Job? = null
    private var authenticated = false

    /** Idempotent. Safe to call on every app open. */
    fun connect() {
        // A repeat call while a connection is wanted never opens a second socket.
        if (wanted) return
        wanted = true
        open()
    }

    /** Idempotent. */
    fun disconnect() {
        wanted = false
        heartbeat?.cancel()
        // Clearing `socket` makes the later onClosed for this socket a no-op, and with `wanted`
        // false no retry is scheduled.
        socket?.close(NORMAL_CLOSE, "bye")
        socket = null
        authenticated = false
        _connected.value = false
    }

    /** Survives reconnects. Before authentication completes, the frame waits behind it. */
    fun subscribe(tripId: String) {
        synchronized(trips) {
            trips.add(tripId)
            if (authenticated) socket?.send(encodeSubscribe(tripId))
        }
    }

    fun typing(tripId: String) {
        if (authenticated) socket?.send(encodeTyping(tripId))
    }

    // ── Connection ──────────────────────────────────────────────────────────────

    private fun open() {
        // Without a token, no socket is opened and a retry is scheduled instead.
        val token = accessToken() ?: return scheduleRetry() // no token: nothing to authenticate with
        val request = Request.Builder().url(url).build()
        socket = http.newWebSocket(request, Listener(token))
    }

    private fun scheduleRetry() {
        if (!wanted) return
        val delayMs = retryDelayMs
        // The delay doubles up to the cap: 1s, 2s, 4s, 8s, 16s, then 30s on every later attempt.
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
        scope.launch {
            delay(delayMs)
            // onFailure and onClosed can both fire for one drop; only heal when still dead.
            if (wanted && socket == null) open()
        }
    }

    private fun startHeartbeat() {
        // App-level ping to keep the connection alive.
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (true) {
                delay(PING_MS)
                socket?.send(encodePing())
            }
        }
    }

    private inner class Listener(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Auth is the first frame. subscribe() and typing() send nothing until Authenticated
            // arrives.
            webSocket.send(encodeAuth(token))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            when (val frame = decodeFrame(text)) {
                ServerFrame.Authenticated -> {
                    _connected.value = true
                    // The backoff resets only after auth succeeds, so a socket that opens but
                    // never authenticates keeps backing off.
                    retryDelayMs = MIN_RETRY_MS
                    // Re-subscribe under the fresh connection, then start the keepalive.
                    synchronized(trips) {
                        authenticated = true
                        for (tripId in trips) webSocket.send(encodeSubscribe(tripId))
                    }
                    startHeartbeat()
                }
                is ServerFrame.Event -> _events.tryEmit(frame)
                else -> Unit // other frames are ignored
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            dropped(webSocket)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The server closed first: answering completes the close, which then reaches onClosed.
            webSocket.close(NORMAL_CLOSE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            dropped(webSocket)
        }

        private fun dropped(webSocket: WebSocket) {
            // Ignore callbacks from a socket we have already replaced.
            if (socket !== webSocket) return
            socket = null
            authenticated = false
            _connected.value = false
            heartbeat?.cancel()
            scheduleRetry()
        }
    }

    private companion object {
        const val NORMAL_CLOSE = 1000
        const val MIN_RETRY_MS = 1_000L
        const val MAX_RETRY_MS = 30_000L
        const val PING_MS = 25_000L
        const val EVENT_BUFFER = 64
    }
}
