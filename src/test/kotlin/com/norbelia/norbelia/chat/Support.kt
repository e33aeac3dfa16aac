package com.norbelia.norbelia.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import com.norbelia.norbelia.data.api.infrastructure.Serializer
import com.norbelia.norbelia.data.api.models.OTPRequest
import com.norbelia.norbelia.data.api.models.OTPVerify
import com.norbelia.norbelia.data.api.models.UploadCreate
import com.norbelia.norbelia.data.api.models.UploadCreated
import com.norbelia.stubs.StandInServer
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Files on the device as the system photo picker hands them over: content://chat.test/<name>. */
class Picked : ContentProvider() {
    /**
     * size defaults to the byte count but can be set apart from it, so a test can report a large
     * file without holding that many bytes.
     */
    class Item(val mime: String, val bytes: ByteArray, val size: Long = bytes.size.toLong())

    /**
     * Looks items up by the last path segment, so an unserved name throws from getValue.
     */
    private fun item(uri: Uri) = items.getValue(uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri) = item(uri).mime
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any?>(uri.lastPathSegment, item(uri).size)) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * Shared by every instance and test in the JVM; serve only adds to it, so serving a name
         * again replaces the earlier entry.
         */
        private val items = mutableMapOf<String, Item>()
        fun uri(name: String): Uri = Uri.parse("content://chat.test/$name")

        /** Puts [files] on the device (their bytes as streams: Robolectric can't close a provider's file descriptors). */
        fun serve(context: Context, vararg files: Pair<String, Item>) {
            // The provider is registered under the chat.test authority so that the URIs from uri
            // resolve to it.
            Robolectric.setupContentProvider(Picked::class.java, "chat.test")
            for ((name, item) in files) {
                items[name] = item
                shadowOf(context.contentResolver).registerInputStreamSupplier(uri(name)) { item.bytes.inputStream() }
            }
        }

        /** An upload made by [user] the way the app makes one: reserve, then PUT the bytes to put_url. */
        fun upload(server: StandInServer, user: UUID, bytes: ByteArray): UUID {
            val json = Serializer.kotlinxSerializationJson
            val body = json.encodeToString(UploadCreate.serializer(), UploadCreate(UploadCreate.Mime.imageSlashPng, bytes.size.toLong()))
            // The reservation's response carries the new upload's id and the put URL that the
            // bytes go to.
            val made = json.decodeFromString(UploadCreated.serializer(), server.asUser(user, "POST", "v1/uploads", body))
            // The PUT response is closed without looking at its status.
            OkHttpClient().newCall(Request.Builder().url(made.putUrl).put(bytes.toRequestBody()).build()).execute().close()
            return made.id
        }
    }
}

/** The app's own singleton of type [T] from its Hilt graph (the way StandIn reaches the session store). */
inline fun <reified T> appSingleton(context: Context): T {
    val component = (context as GeneratedComponentManagerHolder).componentManager().generatedComponent()
    // Takes the first field whose generic type name ends in <T>, which matches a Provider of T; if
    // there is no such field, first throws NoSuchElementException.
    val field = component.javaClass.declaredFields.first { it.genericType.typeName.endsWith("<${T::class.java.name}>") }
    field.isAccessible = true
    return (field.get(component) as Provider<*>).get() as T
}

/** Another member on the realtime socket, signed in by phone, authenticated and subscribed to [trip]; [frames] holds what comes in. */
class Member(server: StandInServer, phone: String, trip: UUID) {
    val frames = LinkedBlockingQueue<String>()
    val socket: WebSocket

    init {
        val auth = ApiClient(server.baseUrl, OkHttpClient.Builder()).createService(AuthApi::class.java)
        val token = runBlocking {
            auth.requestOTP(OTPRequest(phone, OTPRequest.Intent.signin))
            auth.verifyOTP(OTPVerify(phone, server.devCode(phone)!!)).body()!!.accessToken
        }
        // The socket address comes from the norbelia.ws system property, which must be set or the
        // !! throws.
        socket = OkHttpClient().newWebSocket(Request.Builder().url(System.getProperty("norbelia.ws")!!).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"type":"auth","token":"$token"}""") }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any frame whose text contains authenticated triggers the subscribe and is not
                // queued; every other frame, including the subscribe reply, goes into frames.
                if ("authenticated" in text) webSocket.send("""{"type":"subscribe","trip_id":"$trip"}""") else frames += text
            }
        })
        // Blocks the constructor until the first queued frame mentions subscribed; after ten
        // seconds poll returns null and the !! throws.
        check(frames.poll(10, TimeUnit.SECONDS)!!.contains("subscribed"))
    }
}
