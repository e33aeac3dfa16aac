/*
 * Drives RealtimeClient against a MockWebServer that upgrades two connections to websockets. The
 * server side records every text the client sends in heard and hands each server-side socket to
 * the test through sockets. The test plays the server: it answers auth, pushes frames, then closes
 * the socket to force a reconnect, and checks the client's outgoing frames in order. The client
 * runs on its own IO scope, which the finally block cancels after disconnecting the client and
 * before stopping the server.
 */
package com.norbelia.norbelia.chat

import com.norbelia.norbelia.data.realtime.RealtimeClient
import com.norbelia.norbelia.data.realtime.reconnects
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

/** The realtime socket's own rules: auth first, subscriptions kept and re-sent, events passed on, reconnect after a drop. */
class RealtimeClientTest {
    @Test fun authenticatesSubscribesPassesEventsOnAndReconnects() {
        val server = MockWebServer()
        val heard = LinkedBlockingQueue<String>()
        val sockets = LinkedBlockingQueue<WebSocket>()
        // Two upgrades are queued, one for the first connection and one for the reconnect; the
        // request count checked at the end shows that the double connect did not open an extra
        // socket.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { heard += text }
                // Answers the client's close so that the closing handshake completes.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            }))
        }
        server.start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val client = RealtimeClient(OkHttpClient(), server.url("/v1/ws").toString(), { "tok" }, scope)
        // Waits up to ten seconds for the next frame the client sent; a timeout returns null, so
        // the equality checks fail instead of hanging.
        fun next() = heard.poll(10, TimeUnit.SECONDS)
        try {
            client.subscribe("trip-1")
            client.typing("trip-1")
            // The subscribe and typing calls come before connect, and connect runs twice; the
            // frames heard are auth and then subscribe, so the subscription was held and the early
            // typing call did not go out between them.
            client.connect()
            client.connect()
            assertEquals("""{"type":"auth","token":"tok"}""", next())
            val first = sockets.poll(10, TimeUnit.SECONDS)!!
            // The subscribe frame is sent only after the server confirms authentication.
            first.send("""{"type":"authenticated"}""")
            assertEquals("""{"type":"subscribe","trip_id":"trip-1"}""", next())
            // Starting the collector undispatched registers it on events before any frame is
            // pushed, so message.new cannot be missed; the pong ahead of it is not delivered as an
            // event.
            val next = scope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { client.events.first() }
            first.send("""{"type":"pong"}""")
            first.send("""{"type":"message.new","trip_id":"trip-1","data":{"body":"salam"}}""")
            val event = runBlocking { withTimeout(10_000) { next.await() } }
            assertEquals("message.new" to "salam", event.type to event.data!!["body"].toString().trim('"'))
            // Dropped by the server: a new socket, authenticated again and subscribed again.
            first.close(1001, "going away")
            assertEquals("""{"type":"auth","token":"tok"}""", next())
            sockets.poll(10, TimeUnit.SECONDS)!!.send("""{"type":"authenticated"}""")
            assertEquals("""{"type":"subscribe","trip_id":"trip-1"}""", next())
            assertEquals(2, server.requestCount)
            // reconnects emits once for each switch from false to true, and a repeated true adds
            // nothing: two rises give two Units.
            assertEquals(listOf(Unit, Unit), runBlocking { flowOf(false, true, false, true, true).reconnects().toList() })
        } finally {
            client.disconnect()
            scope.cancel()
            server.shutdown()
        }
    }
}
