// Stand-in for the app's backend server, which is not part of this project and can't be had.
// A small working replacement written from the app's callers (data/api/apis, data/realtime,
// data/chat): it keeps accounts, trips, expenses, payments, messages, uploads, plan and packing
// items, polls and notifications in memory, answers the REST routes and the realtime WebSocket
// on 127.0.0.1 through OkHttp's MockWebServer, and points the app at itself through the
// norbelia.api / norbelia.ws settings. JSON goes through the app's own models and Serializer.
package com.norbelia.stubs

import com.norbelia.norbelia.data.api.infrastructure.Serializer
import com.norbelia.norbelia.data.api.models.*
import com.norbelia.norbelia.data.auth.GoogleSignInRequest
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.DateTimeException
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer : Closeable {
    private val json = Serializer.kotlinxSerializationJson
    private val lock = Any()
    private var web = MockWebServer()
    private val http by lazy { OkHttpClient() }

    /** Where the app is pointed: `http://127.0.0.1:<port>/`. */
    lateinit var baseUrl: String
        private set

    /** The server's time; a test may move it (code and token expiry, poll deadlines). */
    var clock: () -> OffsetDateTime = { OffsetDateTime.now(ZoneOffset.UTC) }

    /** Analytics events received at POST v1/events. */
    val events = mutableListOf<EventRequest>()

    private class Fail(val status: Int, val code: String) : Exception(code)
    private class User(val id: UUID, val phone: String, var displayName: String, val createdAt: OffsetDateTime, val email: String? = null) {
        var username: String? = null
        var settings = Settings(Settings.Theme.light, chatBadge = true, bellBadge = true)
        var currentTrip: UUID? = null
        var avatar: UUID? = null
    }
    private class Otp(val code: String, val sentAt: OffsetDateTime) { var attempts = 0 }
    private class Grant(val user: UUID, val until: OffsetDateTime)
    private class InviteRow(val token: String, val trip: UUID, val expiresAt: OffsetDateTime, val maxUses: Int?) { var uses = 0 }
    private class Upload(val id: UUID, val owner: UUID, val mime: String, val size: Long, val until: OffsetDateTime) { var bytes: ByteArray? = null }
    private class PollRow(val id: UUID, val trip: UUID, val question: String, val createdBy: UUID, val endsAt: OffsetDateTime,
                          val multiple: Boolean, val options: List<Pair<UUID, String>>) {
        val votes = LinkedHashMap<UUID, List<UUID>>()
        var closedAt: OffsetDateTime? = null
    }

    private val users = LinkedHashMap<UUID, User>()
    private val otps = HashMap<String, Otp>()
    private val access = HashMap<String, Grant>()
    private val refresh = HashMap<String, Grant>()
    private val trips = LinkedHashMap<UUID, Trip>()
    private val seats = HashMap<UUID, LinkedHashMap<UUID, OffsetDateTime>>()
    private val invites = HashMap<String, InviteRow>()
    private val expenses = LinkedHashMap<UUID, Expense>()
    private val deleted = HashSet<UUID>()
    private val payments = LinkedHashMap<UUID, Payment>()
    private val messages = LinkedHashMap<UUID, Message>()
    private val reads = HashMap<Pair<UUID, UUID>, OffsetDateTime>()
    private val uploads = HashMap<UUID, Upload>()
    private val plan = LinkedHashMap<UUID, PlanItem>()
    private val packing = LinkedHashMap<UUID, PackingItem>()
    private val packOwner = HashMap<UUID, UUID>()
    private val polls = LinkedHashMap<UUID, PollRow>()
    private val notes = mutableListOf<Pair<UUID, Notification>>()
    private val devices = HashMap<String, Pair<UUID, Device>>()
    private val sockets = mutableListOf<Socket>()
    private var last = OffsetDateTime.MIN

    /**
     * Serves on 127.0.0.1 and sets norbelia.api / norbelia.ws to this server. A port already named
     * by norbelia.api is reused, so an app that read the setting earlier still reaches it.
     */
    fun start(): StandInServer {
        val host = InetAddress.getByName("127.0.0.1")
        val port = System.getProperty("norbelia.api")?.toHttpUrlOrNull()?.takeIf { it.host == "127.0.0.1" }?.port
            ?: ServerSocket(0, 1, host).use { it.localPort }
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        try {
            web.start(host, port)
        } catch (e: IOException) {
            web = MockWebServer().also { it.dispatcher = web.dispatcher; it.start(host, 0) }
        }
        baseUrl = "http://127.0.0.1:${web.port}/"
        System.setProperty("norbelia.api", baseUrl)
        System.setProperty("norbelia.ws", baseUrl.replaceFirst("http", "ws") + "v1/ws")
        return this
    }

    override fun close() = web.shutdown()

    // ── Test and start helpers: what the app itself can't do ───────────────────────────

    /** The account with this phone (09XXXXXXXXX), made with [name] as its username if missing. */
    fun user(phone: String, name: String): UUID = synchronized(lock) {
        val p = normalPhone(phone)
        (users.values.firstOrNull { it.phone == p } ?: newUser(p, local(p)).also { it.username = name }).id
    }

    /** The last code sent to [phone] (09XXXXXXXXX), as OTPRequested.dev_code shows it. */
    fun devCode(phone: String): String? = synchronized(lock) { otps[normalPhone(phone)]?.code }

    /** Archives a trip (the app never does this itself). */
    fun archiveTrip(tripId: UUID): Unit = synchronized(lock) {
        trips[tripId] = trips.getValue(tripId).copy(status = Trip.Status.archived)
    }

    /** Invalidates every access token, so the app's next call gets 401 and refreshes. */
    fun expireAccessTokens(): Unit = synchronized(lock) { access.clear() }

    /** Drops every realtime socket from the server's side, as a server restart would. */
    fun dropSockets(): Unit = synchronized(lock) { sockets.toList().forEach { it.ws.close(1001, "going away") } }

    /** Whether a realtime socket has subscribed to [trip]'s events. */
    fun subscribed(trip: UUID): Boolean = synchronized(lock) { sockets.any { trip in it.trips } }

    /** When [user] last marked [trip]'s chat read (POST v1/trips/{id}/read), or null. */
    fun lastRead(user: UUID, trip: UUID): OffsetDateTime? = synchronized(lock) { reads[user to trip] }

    /** The registered devices: FCM token -> user. */
    fun devices(): Map<String, UUID> = synchronized(lock) { devices.mapValues { it.value.first } }

    /** Calls the API as another member: returns the response body, throws on a non-2xx status. */
    fun asUser(user: UUID, method: String, path: String, body: String? = null): String {
        val token = secret()
        synchronized(lock) { access[token] = Grant(user, clock().plusHours(1)) }
        val content = body?.toRequestBody("application/json".toMediaType())
            ?: if (method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null
        val request = Request.Builder().url(baseUrl + path).header("Authorization", "Bearer $token").method(method, content).build()
        http.newCall(request).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "${r.code} $text" }
            return text
        }
    }

    // ── Routing ────────────────────────────────────────────────────────────────────────

    private class Call(r: RecordedRequest) {
        val method = r.method!!
        val url: HttpUrl = r.requestUrl!!
        val auth = r.getHeader("Authorization")
        val range = r.getHeader("Range")
        val upgrade = r.getHeader("Upgrade")
        val bytes = r.body.readByteArray()
        var args = emptyList<String>()

        /** Matches a "METHOD path" pattern against the request; its "*" segments become [args]. */
        fun on(pattern: String): Boolean {
            val (m, path) = pattern.split(' ')
            val want = path.split('/')
            val seg = url.pathSegments
            if (m != method || want.size != seg.size || want.indices.any { want[it] != "*" && want[it] != seg[it] }) return false
            args = want.indices.filter { want[it] == "*" }.map { seg[it] }
            return true
        }

        fun id(i: Int = 0): UUID = UUID.fromString(args[i])
        fun query(name: String) = url.queryParameter(name)
    }

    private fun handle(r: RecordedRequest): MockResponse = synchronized(lock) {
        val c = Call(r)
        try {
            if (c.upgrade.equals("websocket", true) && c.on("GET v1/ws")) MockResponse().withWebSocketUpgrade(Socket())
            else open(c) ?: signedIn(c, caller(c))
        } catch (f: Fail) {
            ok(ErrorResponse(ErrorResponseError(f.code, f.code.replace('_', ' '))), f.status)
        } catch (e: IllegalArgumentException) {
            ok(ErrorResponse(ErrorResponseError("bad_request", e.message ?: "bad request")), 400)
        } catch (e: DateTimeException) {
            ok(ErrorResponse(ErrorResponseError("bad_request", e.message ?: "bad request")), 400)
        }
    }

    private fun fail(status: Int, code: String): Nothing = throw Fail(status, code)
    private inline fun <reified T> read(c: Call): T = json.decodeFromString(c.bytes.decodeToString())
    private inline fun <reified T> ok(value: T, status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.encodeToString(value))
    private fun done(status: Int = 204) = MockResponse().setResponseCode(status)

    /** Routes that take no bearer token. */
    private fun open(c: Call): MockResponse? = when {
        c.on("POST v1/auth/otp/request") -> ok(requestCode(read(c)))
        c.on("POST v1/auth/otp/verify") -> ok(verifyCode(read(c)))
        c.on("POST v1/auth/refresh") -> {
            val g = refresh.remove(read<RefreshRequest>(c).refreshToken)?.takeIf { it.until.isAfter(clock()) }
                ?: fail(401, "invalid_refresh_token")
            ok(tokens(g.user))
        }
        c.on("POST v1/auth/logout") -> { refresh.remove(read<RefreshRequest>(c).refreshToken); done() }
        c.on("POST v1/auth/google") -> ok(google(read<GoogleSignInRequest>(c).idToken))
        c.on("GET v1/invites/*") -> {
            val inv = liveInvite(c.args[0])
            val t = trips.getValue(inv.trip)
            val seated = seats.getValue(t.id)
            ok(InvitePreview(t.id, t.name, t.destination, t.startDate, t.lengthDays, seated.size, label(users.getValue(t.ownerId))))
        }
        c.on("PUT v1/uploads/*") -> {
            val u = uploads[c.id()] ?: fail(404, "not_found")
            if (u.bytes != null) fail(409, "already_uploaded")
            if (!u.until.isAfter(clock())) fail(403, "upload_expired")
            if (c.bytes.size.toLong() != u.size) fail(400, "size_mismatch")
            u.bytes = c.bytes
            done(200)
        }
        else -> null
    }

    private fun caller(c: Call): User {
        val g = c.auth?.removePrefix("Bearer ")?.let { access[it] }
        if (g == null || !g.until.isAfter(clock())) fail(401, "unauthorized")
        return users.getValue(g.user)
    }

    private fun signedIn(c: Call, me: User): MockResponse = when {
        c.on("GET v1/me") -> ok(me.view())
        c.on("PUT v1/me/username") -> {
            val name = read<UsernameRequest>(c).username.trim()
            if (name.isEmpty() || name.length > 30) fail(422, "invalid_username")
            me.username = name
            ok(me.view())
        }
        c.on("PUT v1/me/avatar") -> {
            val u = uploads[read<AvatarRequest>(c).uploadId]
            if (u == null || u.owner != me.id || u.bytes == null || !u.mime.startsWith("image/")) fail(422, "invalid_upload")
            me.avatar = u.id
            ok(me.view())
        }
        c.on("DELETE v1/me/avatar") -> { me.avatar = null; ok(me.view()) }
        c.on("PATCH v1/me/settings") -> {
            val p = read<SettingsPatch>(c)
            val s = me.settings
            me.settings = Settings(p.theme?.let { Settings.Theme.valueOf(it.name) } ?: s.theme, p.chatBadge ?: s.chatBadge, p.bellBadge ?: s.bellBadge)
            ok(me.settings)
        }
        c.on("POST v1/me/devices") -> {
            val d = read<DeviceRequest>(c)
            val device = Device(devices[d.fcmToken]?.second?.id ?: UUID.randomUUID(), Device.Platform.valueOf(d.platform.name))
            devices[d.fcmToken] = me.id to device
            ok(device)
        }
        c.on("PUT v1/me/current-trip") -> {
            me.currentTrip = read<CurrentTripRequest>(c).tripId?.also { member(it, me) }
            done()
        }
        c.on("POST v1/events") -> { events += read<EventRequest>(c); ok(EventAccepted(EventAccepted.Status.accepted)) }
        c.on("GET v1/notifications") -> {
            val limit = c.query("limit")?.toInt() ?: 50
            ok(notes.filter { it.first == me.id }.map { it.second }.sortedByDescending { it.createdAt }.take(limit))
        }
        c.on("POST v1/notifications/read") -> {
            var n = 0
            val now = clock()
            notes.replaceAll { (u, note) -> if (u == me.id && note.readAt == null) { n++; u to note.copy(readAt = now) } else u to note }
            ok(MarkNotificationsRead200Response(n))
        }
        c.on("POST v1/uploads") -> {
            val u = read<UploadCreate>(c)
            val video = u.mime.value.startsWith("video/")
            if (u.sizeBytes <= 0 || u.sizeBytes > (if (video) 100L else 5L) * 1024 * 1024) fail(422, "invalid_size")
            val row = Upload(UUID.randomUUID(), me.id, u.mime.value, u.sizeBytes, clock().plusSeconds(UPLOAD_SECONDS.toLong()))
            uploads[row.id] = row
            ok(UploadCreated(row.id, UploadCreated.Method.PUT, "${baseUrl}v1/uploads/${row.id}", UPLOAD_SECONDS))
        }
        c.on("GET v1/uploads/*") -> media(c)
        else -> trips(c, me) ?: money(c, me) ?: chat(c, me) ?: lists(c, me) ?: pollRoutes(c, me) ?: fail(404, "not_found")
    }

    // ── Auth ───────────────────────────────────────────────────────────────────────────

    private fun normalPhone(phone: String): String {
        if (!Regex("09\\d{9}").matches(phone)) fail(422, "invalid_phone")
        return "+98" + phone.drop(1)
    }

    private fun local(phone: String) = "0" + phone.removePrefix("+98")

    private fun requestCode(r: OTPRequest): OTPRequested {
        val phone = normalPhone(r.phone)
        val known = users.values.any { it.phone == phone }
        if (r.intent == OTPRequest.Intent.signin && !known) fail(404, "account_not_found")
        if (r.intent == OTPRequest.Intent.signup && known) fail(409, "account_exists")
        val now = clock()
        otps[phone]?.let { if (now.isBefore(it.sentAt.plusSeconds(RESEND_SECONDS.toLong()))) fail(429, "otp_too_soon") }
        val code = Random.nextInt(100_000).toString().padStart(5, '0')
        otps[phone] = Otp(code, now)
        return OTPRequested(CODE_SECONDS, RESEND_SECONDS, code)
    }

    private fun verifyCode(r: OTPVerify): Tokens {
        val phone = normalPhone(r.phone)
        val otp = otps[phone]
        if (otp == null || !clock().isBefore(otp.sentAt.plusSeconds(CODE_SECONDS.toLong()))) fail(400, "otp_expired")
        if (otp.attempts >= MAX_ATTEMPTS) fail(429, "otp_too_many_attempts")
        if (r.code != otp.code) {
            if (++otp.attempts >= MAX_ATTEMPTS) fail(429, "otp_too_many_attempts")
            fail(400, "otp_invalid")
        }
        otps.remove(phone)
        val user = users.values.firstOrNull { it.phone == phone } ?: newUser(phone, local(phone))
        return tokens(user.id)
    }

    private fun google(idToken: String): Tokens {
        val claims = GoogleIdTokens.verify(idToken) ?: fail(401, "google_invalid")
        val email = claims["email"]?.jsonPrimitive?.contentOrNull ?: fail(401, "google_invalid")
        val name = claims["name"]?.jsonPrimitive?.contentOrNull ?: email.substringBefore('@')
        val user = users.values.firstOrNull { it.email == email } ?: newUser("", name, email)
        return tokens(user.id)
    }

    private fun newUser(phone: String, name: String, email: String? = null) =
        User(UUID.randomUUID(), phone, name, stamp(), email).also { users[it.id] = it }

    private fun secret() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun tokens(user: UUID): Tokens {
        val now = clock()
        val a = Grant(user, now.plusMinutes(15))
        val r = Grant(user, now.plusDays(30))
        val at = secret()
        val rt = secret()
        access[at] = a
        refresh[rt] = r
        return Tokens(at, a.until, rt, r.until, Tokens.TokenType.Bearer)
    }

    private fun label(u: User) = u.username?.takeIf { it.isNotBlank() } ?: u.displayName

    private fun User.view() = Me(id, phone, username, displayName, createdAt, settings, currentTrip, avatar, email)

    /** Strictly increasing timestamps, so `before` paging never skips a row. */
    private fun stamp(): OffsetDateTime {
        val now = clock()
        last = if (now.isAfter(last)) now else last.plusNanos(1000)
        return last
    }

    // ── Trips, members, invites ────────────────────────────────────────────────────────

    private fun member(tripId: UUID, me: User): Trip {
        val t = trips[tripId] ?: fail(404, "not_found")
        if (me.id !in seats.getValue(tripId)) fail(403, "not_a_member")
        return t
    }

    private fun Trip.forUser(me: User) = copy(role = if (ownerId == me.id) Trip.Role.owner else Trip.Role.member)

    private fun checkTrip(t: Trip): Trip {
        if (t.name.length < 2) fail(422, "invalid_name")
        if (t.lengthDays !in 1..30) fail(422, "invalid_length")
        return t
    }

    private fun liveInvite(token: String): InviteRow =
        invites[token]?.takeIf {
            it.expiresAt.isAfter(clock()) && (it.maxUses == null || it.uses < it.maxUses) && trips[it.trip]?.status == Trip.Status.active
        } ?: fail(404, "invite_not_found")

    private fun trips(c: Call, me: User): MockResponse? = when {
        c.on("GET v1/trips") -> {
            val status = c.query("status")
            ok(trips.values.filter { me.id in seats.getValue(it.id) && (status == null || it.status.value == status) }
                .sortedByDescending { it.createdAt }.map { it.forUser(me) })
        }
        c.on("POST v1/trips") -> {
            val r = read<TripCreate>(c)
            // meet_time "" is the client's "no time"
            val t = checkTrip(Trip(UUID.randomUUID(), me.id, Trip.Role.owner, r.name.trim(), r.destination, r.startDate, r.lengthDays,
                Trip.Status.active, r.simplifyDebts ?: false, stamp(), r.meetLabel, r.meetLat, r.meetLng, r.meetTime?.takeIf { it.isNotEmpty() },
                r.scene?.let { Trip.Scene.valueOf(it.name) }))
            trips[t.id] = t
            seats[t.id] = linkedMapOf(me.id to t.createdAt)
            me.currentTrip = t.id
            ok(t, 201)
        }
        c.on("GET v1/trips/*") -> ok(member(c.id(), me).forUser(me))
        c.on("PATCH v1/trips/*") -> {
            val t = member(c.id(), me)
            val p = read<TripPatch>(c)
            val n = checkTrip(t.copy(name = p.name?.trim() ?: t.name, destination = p.destination ?: t.destination,
                startDate = p.startDate ?: t.startDate, lengthDays = p.lengthDays ?: t.lengthDays,
                meetLabel = p.meetLabel ?: t.meetLabel, meetLat = p.meetLat ?: t.meetLat, meetLng = p.meetLng ?: t.meetLng,
                meetTime = (p.meetTime ?: t.meetTime)?.takeIf { it.isNotEmpty() }, simplifyDebts = p.simplifyDebts ?: t.simplifyDebts,
                scene = p.scene?.let { Trip.Scene.valueOf(it.name) } ?: t.scene))
            trips[t.id] = n
            notify(n, me.id, Notification.Kind.trip_updated, label(me))
            ok(n.forUser(me))
        }
        c.on("POST v1/trips/*/unarchive") -> {
            val t = member(c.id(), me)
            if (t.ownerId != me.id) fail(403, "not_owner")
            trips[t.id] = t.copy(status = Trip.Status.active)
            ok(trips.getValue(t.id).forUser(me))
        }
        c.on("GET v1/trips/*/members") -> {
            val t = member(c.id(), me)
            ok(seats.getValue(t.id).map { (id, joined) ->
                val u = users.getValue(id)
                Member(id, u.displayName, if (id == t.ownerId) Member.Role.owner else Member.Role.member, joined, u.username, u.avatar)
            })
        }
        c.on("DELETE v1/trips/*/members/*") -> {
            val t = member(c.id(), me)
            val gone = c.id(1)
            if (t.ownerId != me.id || gone == t.ownerId) fail(403, "not_owner")
            seats.getValue(t.id).remove(gone) ?: fail(404, "not_found")
            users[gone]?.takeIf { it.currentTrip == t.id }?.currentTrip = null
            sockets.filter { it.user == gone }.forEach { it.trips -= t.id }
            done()
        }
        c.on("POST v1/trips/*/invites") -> {
            val t = member(c.id(), me)
            val r = read<InviteRequest>(c)
            val hours = r.expiresInHours ?: 24 * 7
            if (hours !in 1..24 * 30 || (r.maxUses ?: 1) < 1) fail(422, "invalid_invite")
            var token: String
            do { token = (1..10).map { "abcdefghijkmnpqrstuvwxyz23456789".random() }.joinToString("") } while (token in invites)
            val inv = InviteRow(token, t.id, clock().plusHours(hours.toLong()), r.maxUses)
            invites[token] = inv
            ok(Invite(token, inv.expiresAt, inv.maxUses), 201)
        }
        c.on("POST v1/invites/*/join") -> {
            val known = invites[c.args[0]]?.let { trips[it.trip] }
            if (known != null && me.id in seats.getValue(known.id)) ok(known.forUser(me))
            else {
                val inv = liveInvite(c.args[0])
                val t = trips.getValue(inv.trip)
                inv.uses++
                seats.getValue(t.id)[me.id] = stamp()
                notify(t, me.id, Notification.Kind.member_joined, label(me))
                ok(t.forUser(me))
            }
        }
        else -> null
    }

    // ── Expenses, payments, balances ───────────────────────────────────────────────────

    private fun expense(t: Trip, e: ExpenseCreate, id: UUID, by: UUID, at: OffsetDateTime): Expense {
        val members = seats.getValue(t.id).keys
        val amount = e.amount ?: 0
        if (e.title.isBlank()) fail(422, "invalid_title")
        if (e.payerId !in members) fail(422, "invalid_payer")
        if (amount <= 0) fail(422, "invalid_amount")
        val shares = when (e.splitMode) {
            ExpenseCreate.SplitMode.equal -> {
                val people = e.participants.orEmpty().distinct()
                if (people.isEmpty() || people.any { it !in members }) fail(422, "invalid_participants")
                val per = amount / people.size
                val extra = amount - per * people.size
                people.mapIndexed { i, u -> Share(u, per + if (i < extra) 1 else 0) }
            }
            ExpenseCreate.SplitMode.unequal -> e.shares.orEmpty().also { s ->
                if (s.isEmpty() || s.any { it.userId !in members || it.amount < 0 } || s.distinctBy { it.userId }.size != s.size ||
                    s.sumOf { it.amount } != amount) fail(422, "invalid_shares")
            }
            ExpenseCreate.SplitMode.receipt -> fail(422, "receipts_unsupported")
        }
        return Expense(id, t.id, e.title.trim(), amount, e.payerId, Expense.SplitMode.valueOf(e.splitMode.name), by, at, shares)
    }

    /** What each user owes each other user (a to b), before netting. */
    private fun owes(tripId: UUID): Map<Pair<UUID, UUID>, Long> {
        val owe = HashMap<Pair<UUID, UUID>, Long>()
        fun add(a: UUID, b: UUID, x: Long) { if (a != b) owe.merge(a to b, x, Long::plus) }
        expenses.values.filter { it.tripId == tripId && it.id !in deleted }.forEach { e -> e.shares.forEach { add(it.userId, e.payerId, it.amount) } }
        payments.values.filter { it.tripId == tripId }.forEach { add(it.fromUser, it.toUser, -it.amount) }
        return owe
    }

    /** Net position per user: positive is owed to them. */
    private fun net(tripId: UUID): Map<UUID, Long> = HashMap<UUID, Long>().also { net ->
        owes(tripId).forEach { (k, v) -> net.merge(k.second, v, Long::plus); net.merge(k.first, -v, Long::plus) }
    }

    private fun debts(tripId: UUID, simplify: Boolean): List<Debt> {
        val out = mutableListOf<Debt>()
        if (!simplify) {
            val owe = owes(tripId)
            owe.keys.map { (a, b) -> if (a < b) a to b else b to a }.distinct().forEach { (a, b) ->
                val v = (owe[a to b] ?: 0) - (owe[b to a] ?: 0)
                if (v > 0) out += Debt(a, b, v) else if (v < 0) out += Debt(b, a, -v)
            }
            return out.sortedByDescending { it.amount }
        }
        // Fewest transfers: the largest debtor pays the largest creditor, until all are even.
        val net = net(tripId)
        val debtors = net.filterValues { it < 0 }.mapValues { -it.value }.toMutableMap()
        val creditors = net.filterValues { it > 0 }.toMutableMap()
        while (debtors.isNotEmpty() && creditors.isNotEmpty()) {
            val (d, dv) = debtors.entries.maxBy { it.value }.toPair()
            val (c, cv) = creditors.entries.maxBy { it.value }.toPair()
            val x = minOf(dv, cv)
            out += Debt(d, c, x)
            if (dv == x) debtors.remove(d) else debtors[d] = dv - x
            if (cv == x) creditors.remove(c) else creditors[c] = cv - x
        }
        return out
    }

    private fun money(c: Call, me: User): MockResponse? = when {
        c.on("GET v1/trips/*/expenses") -> {
            val t = member(c.id(), me)
            ok(expenses.values.filter { it.tripId == t.id && it.id !in deleted }.sortedByDescending { it.createdAt })
        }
        c.on("POST v1/trips/*/expenses") -> {
            val t = member(c.id(), me)
            val e = expense(t, read(c), UUID.randomUUID(), me.id, stamp())
            expenses[e.id] = e
            publish(t.id, "expense.changed", e)
            notify(t, me.id, Notification.Kind.expense_added, "${label(me)}: ${e.title}")
            ok(e, 201)
        }
        c.on("PUT v1/expenses/*") -> {
            val old = expenses[c.id()]?.takeIf { it.id !in deleted } ?: fail(404, "not_found")
            val e = expense(member(old.tripId, me), read(c), old.id, old.createdBy, old.createdAt)
            expenses[e.id] = e
            publish(e.tripId, "expense.changed", e)
            ok(e)
        }
        c.on("DELETE v1/expenses/*") || c.on("POST v1/expenses/*/restore") -> {
            val e = expenses[c.id()] ?: fail(404, "not_found")
            member(e.tripId, me)
            if (c.method == "DELETE") deleted += e.id else deleted -= e.id
            publish(e.tripId, "expense.changed", e)
            done()
        }
        c.on("GET v1/trips/*/payments") -> {
            val t = member(c.id(), me)
            ok(payments.values.filter { it.tripId == t.id }.sortedByDescending { it.createdAt })
        }
        c.on("POST v1/trips/*/payments") -> {
            val t = member(c.id(), me)
            val p = read<PaymentCreate>(c)
            val members = seats.getValue(t.id).keys
            if (p.fromUser == p.toUser || p.fromUser !in members || p.toUser !in members || p.amount <= 0) fail(422, "invalid_payment")
            val pay = Payment(UUID.randomUUID(), t.id, p.fromUser, p.toUser, p.amount, me.id, stamp())
            payments[pay.id] = pay
            publish(t.id, "expense.changed", pay)
            notify(t, me.id, Notification.Kind.payment_recorded, "${label(users.getValue(p.fromUser))} → ${label(users.getValue(p.toUser))}: ${p.amount}")
            ok(pay, 201)
        }
        c.on("DELETE v1/payments/*") -> {
            val p = payments[c.id()] ?: fail(404, "not_found")
            member(p.tripId, me)
            payments.remove(p.id)
            publish(p.tripId, "expense.changed", p)
            done()
        }
        c.on("GET v1/trips/*/balances") -> {
            val t = member(c.id(), me)
            val simplify = c.query("simplify")?.toBooleanStrict() ?: t.simplifyDebts
            ok(Balances(simplify, debts(t.id, simplify)))
        }
        c.on("GET v1/trips/*/my-summary") -> {
            val t = member(c.id(), me)
            val live = expenses.values.filter { it.tripId == t.id && it.id !in deleted }
            val mine = net(t.id)[me.id] ?: 0
            ok(MySummary(owed = maxOf(0, -mine), paid = live.filter { it.payerId == me.id }.sumOf { it.amount },
                receivable = maxOf(0, mine), tripTotal = live.sumOf { it.amount },
                myShare = live.sumOf { e -> e.shares.filter { it.userId == me.id }.sumOf { it.amount } }))
        }
        else -> null
    }

    // ── Chat and media ─────────────────────────────────────────────────────────────────

    private fun chat(c: Call, me: User): MockResponse? = when {
        c.on("GET v1/trips/*/messages") -> {
            val t = member(c.id(), me)
            val before = c.query("before")?.let(OffsetDateTime::parse)
            val limit = (c.query("limit")?.toInt() ?: 50).coerceIn(1, 100)
            ok(messages.values.filter { it.tripId == t.id && (before == null || it.createdAt.isBefore(before)) }
                .sortedByDescending { it.createdAt }.take(limit))
        }
        c.on("POST v1/trips/*/messages") -> {
            val t = member(c.id(), me)
            val m = read<MessageCreate>(c)
            val body = m.body.orEmpty()
            val ids = m.uploadIds.orEmpty().distinct()
            if ((body.isBlank() && ids.isEmpty()) || ids.size > 5) fail(422, "invalid_message")
            if (m.replyToId?.let { messages[it]?.tripId != t.id } == true) fail(422, "invalid_reply")
            val files = ids.map { id ->
                val u = uploads[id]?.takeIf { it.owner == me.id && it.bytes != null } ?: fail(422, "invalid_upload")
                Attachment(UUID.randomUUID(), id, if (u.mime.startsWith("video/")) Attachment.Kind.video else Attachment.Kind.image,
                    "$id.${u.mime.substringAfter('/')}")
            }
            val msg = Message(UUID.randomUUID(), t.id, me.id, body, stamp(), files, emptyList(), m.replyToId)
            messages[msg.id] = msg
            publish(t.id, "message.new", msg)
            notify(t, me.id, Notification.Kind.message, "${label(me)}: ${body.ifBlank { files.first().fileName }}")
            ok(msg, 201)
        }
        c.on("PATCH v1/messages/*") -> {
            val m = messages[c.id()] ?: fail(404, "not_found")
            member(m.tripId, me)
            if (m.senderId != me.id) fail(403, "not_sender")
            val body = read<MessageEdit>(c).body
            if (body.isBlank()) fail(422, "invalid_message")
            val edited = m.copy(body = body, editedAt = clock())
            messages[m.id] = edited
            publish(m.tripId, "message.edited", edited)
            ok(edited)
        }
        c.on("PUT v1/messages/*/reactions/*") || c.on("DELETE v1/messages/*/reactions/*") -> {
            val m = messages[c.id()] ?: fail(404, "not_found")
            member(m.tripId, me)
            val emoji = c.args[1]
            val add = c.method == "PUT"
            val had = m.reactions.firstOrNull { it.emoji == emoji }?.userIds.orEmpty()
            if ((me.id in had) != add) {
                val people = if (add) had + me.id else had - me.id
                val all = if (m.reactions.any { it.emoji == emoji }) m.reactions.map { if (it.emoji == emoji) Reaction(emoji, people) else it }
                else m.reactions + Reaction(emoji, people)
                messages[m.id] = m.copy(reactions = all.filter { it.userIds.isNotEmpty() })
                publish(m.tripId, "message.reaction", buildJsonObject {
                    put("message_id", m.id.toString()); put("emoji", emoji); put("user_id", me.id.toString()); put("added", add)
                })
            }
            done()
        }
        c.on("POST v1/trips/*/read") -> { reads[me.id to member(c.id(), me).id] = clock(); done() }
        else -> null
    }

    /** The stored bytes of an upload; `Range: bytes=a-b` gives 206 with Content-Range, 416 past the end. */
    private fun media(c: Call): MockResponse {
        val u = uploads[c.id()] ?: fail(404, "not_found")
        val b = u.bytes ?: fail(404, "not_found")
        val range = c.range ?: return MockResponse().setHeader("Content-Type", u.mime).setBody(Buffer().write(b))
        val (a, z) = Regex("bytes=(\\d+)-(\\d*)").matchEntire(range)?.destructured ?: fail(416, "bad_range")
        val start = a.toLong()
        if (start >= b.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${b.size}")
        val end = minOf(z.toLongOrNull() ?: Long.MAX_VALUE, b.size - 1L)
        return MockResponse().setResponseCode(206).setHeader("Content-Type", u.mime)
            .setHeader("Content-Range", "bytes $start-$end/${b.size}")
            .setBody(Buffer().write(b, start.toInt(), (end - start + 1).toInt()))
    }

    // ── Plan and packing ───────────────────────────────────────────────────────────────

    private fun checkPlan(t: Trip, p: PlanItem): PlanItem {
        val (day, start, end) = Triple(p.dayIndex, p.slotStart, p.slotEnd)
        if (p.title.isBlank() || (day != null && day !in 0 until t.lengthDays) || (start != null && start !in 0..3) ||
            (end != null && end !in 0..3) || (start != null && end != null && start > end)) fail(422, "invalid_plan_item")
        return p
    }

    /** Personal packing items are seen only by their owner. */
    private fun seen(i: PackingItem, me: User) = !i.personal || packOwner[i.id] == me.id

    private fun lists(c: Call, me: User): MockResponse? = when {
        c.on("GET v1/trips/*/plan-items") -> {
            val t = member(c.id(), me)
            ok(plan.values.filter { it.tripId == t.id }.sortedBy { it.position })
        }
        c.on("POST v1/trips/*/plan-items") -> {
            val t = member(c.id(), me)
            val r = read<PlanItemCreate>(c)
            val position = (plan.values.filter { it.tripId == t.id }.maxOfOrNull { it.position } ?: -1) + 1
            val item = checkPlan(t, PlanItem(UUID.randomUUID(), t.id, r.title.trim(), me.id, position, stamp(), r.dayIndex, r.slotStart, r.slotEnd))
            plan[item.id] = item
            publish(t.id, "plan.changed", item)
            ok(item, 201)
        }
        c.on("PATCH v1/plan-items/*") -> {
            val old = plan[c.id()] ?: fail(404, "not_found")
            val t = member(old.tripId, me)
            val p = read<PlanItemPatch>(c)
            val item = checkPlan(t, if (p.unschedule == true) old.copy(title = p.title?.trim() ?: old.title, dayIndex = null, slotStart = null, slotEnd = null)
            else old.copy(title = p.title?.trim() ?: old.title, dayIndex = p.dayIndex ?: old.dayIndex,
                slotStart = p.slotStart ?: old.slotStart, slotEnd = p.slotEnd ?: old.slotEnd))
            plan[item.id] = item
            publish(t.id, "plan.changed", item)
            ok(item)
        }
        c.on("DELETE v1/plan-items/*") -> {
            val item = plan[c.id()] ?: fail(404, "not_found")
            member(item.tripId, me)
            plan.remove(item.id)
            publish(item.tripId, "plan.changed", item)
            done()
        }
        c.on("GET v1/trips/*/packing-items") -> {
            val t = member(c.id(), me)
            ok(packing.values.filter { it.tripId == t.id && seen(it, me) }.sortedBy { it.position })
        }
        c.on("POST v1/trips/*/packing-items") -> {
            val t = member(c.id(), me)
            val r = read<PackingCreate>(c)
            if (r.title.isBlank()) fail(422, "invalid_title")
            val position = (packing.values.filter { it.tripId == t.id }.maxOfOrNull { it.position } ?: -1) + 1
            val item = PackingItem(UUID.randomUUID(), t.id, r.title.trim(), false, false, position, r.personal == true)
            packing[item.id] = item
            if (item.personal) packOwner[item.id] = me.id else publish(t.id, "packing.changed", item)
            ok(item, 201)
        }
        c.on("PATCH v1/packing-items/*") || c.on("DELETE v1/packing-items/*") -> {
            val old = packing[c.id()]?.takeIf { seen(it, me) } ?: fail(404, "not_found")
            member(old.tripId, me)
            val item = if (c.method == "DELETE") old.also { packing.remove(it.id) } else {
                val p = read<PackingPatch>(c)
                if (p.title?.isBlank() == true) fail(422, "invalid_title")
                val checked = p.checked ?: old.checked
                old.copy(title = p.title?.trim() ?: old.title, checked = checked,
                    checkedBy = if (checked) (if (old.checked) old.checkedBy else me.id) else null,
                    checkedAt = if (checked) (if (old.checked) old.checkedAt else clock()) else null).also { packing[it.id] = it }
            }
            if (!item.personal) publish(item.tripId, "packing.changed", item)
            if (c.method == "DELETE") done() else ok(item)
        }
        else -> null
    }

    // ── Polls ──────────────────────────────────────────────────────────────────────────

    private fun PollRow.result(): PollResult? {
        if (closedAt == null) return null
        val counts = options.map { (id, _) -> votes.values.count { id in it } }
        val top = counts.maxOrNull() ?: 0
        val winners = options.filterIndexed { i, _ -> counts[i] == top }.map { it.second }
        return when {
            top == 0 -> PollResult(PollResult.Kind.none, "")
            winners.size == 1 -> PollResult(PollResult.Kind.win, winners[0])
            else -> PollResult(PollResult.Kind.tie, winners.joinToString(" / "))
        }
    }

    private fun PollRow.view(me: User): Poll {
        val mine = votes[me.id].orEmpty()
        return Poll(id, trip, question, createdBy, endsAt, votes.count { it.value.isNotEmpty() },
            options.mapIndexed { i, (oid, label) ->
                val who = votes.filterValues { oid in it }.keys.toList()
                PollOption(oid, label, i, who.size, who)
            }, closedAt, mine.singleOrNull(), mine, multiple, result())
    }

    /** Closes the poll at [at] (its deadline, or now on close) and tells the members the result. */
    private fun PollRow.close(at: OffsetDateTime, by: UUID?) {
        closedAt = at
        val t = trips.getValue(trip)
        publish(trip, "poll.closed", buildJsonObject { put("poll_id", id.toString()) })
        notify(t, by, Notification.Kind.poll_result, listOf(question, result()?.text.orEmpty()).filter { it.isNotEmpty() }.joinToString(": "))
    }

    /** A poll whose deadline has passed is closed the first time it is looked at. */
    private fun poll(id: UUID, me: User): Pair<PollRow, Trip> {
        val p = polls[id] ?: fail(404, "not_found")
        val t = member(p.trip, me)
        if (p.closedAt == null && !p.endsAt.isAfter(clock())) p.close(p.endsAt, null)
        return p to t
    }

    private fun pollRoutes(c: Call, me: User): MockResponse? = when {
        c.on("GET v1/trips/*/polls") -> {
            val t = member(c.id(), me)
            ok(polls.values.filter { it.trip == t.id }.map { poll(it.id, me).first }.sortedByDescending { it.endsAt }.map { it.view(me) })
        }
        c.on("POST v1/trips/*/polls") -> {
            val t = member(c.id(), me)
            val r = read<PollCreate>(c)
            val labels = r.options.map { it.trim() }
            if (r.question.isBlank() || labels.size !in 2..6 || labels.any { it.isEmpty() } || !r.endsAt.isAfter(clock())) fail(422, "invalid_poll")
            val p = PollRow(UUID.randomUUID(), t.id, r.question.trim(), me.id, r.endsAt, r.multiple == true, labels.map { UUID.randomUUID() to it })
            polls[p.id] = p
            publish(t.id, "poll.created", buildJsonObject { put("poll_id", p.id.toString()) })
            notify(t, me.id, Notification.Kind.poll_new, "${label(me)}: ${p.question}")
            ok(p.view(me), 201)
        }
        c.on("POST v1/polls/*/vote") -> {
            val (p, t) = poll(c.id(), me)
            val r = read<PollVote>(c)
            val picked = (r.optionIds ?: listOfNotNull(r.optionId)).distinct()
            if (p.closedAt != null) fail(409, "poll_closed")
            if ((!p.multiple && picked.size > 1) || picked.any { id -> p.options.none { it.first == id } }) fail(422, "invalid_vote")
            if (picked.isEmpty()) p.votes.remove(me.id) else p.votes[me.id] = picked
            publish(t.id, "poll.vote", buildJsonObject { put("poll_id", p.id.toString()) })
            ok(p.view(me))
        }
        c.on("POST v1/polls/*/close") -> {
            val (p, t) = poll(c.id(), me)
            if (p.createdBy != me.id && t.ownerId != me.id) fail(403, "not_allowed")
            if (p.closedAt != null) fail(409, "poll_closed")
            p.close(clock(), me.id)
            ok(p.view(me))
        }
        else -> null
    }

    // ── Notifications and the realtime socket ──────────────────────────────────────────

    /** A notification for every member but [actor], each also sent live as notification.new. */
    private fun notify(t: Trip, actor: UUID?, kind: Notification.Kind, body: String) {
        for (u in seats.getValue(t.id).keys) if (u != actor) {
            val n = Notification(UUID.randomUUID(), kind, t.name, body, stamp(), t.id)
            notes += u to n
            val text = frame("notification.new", t.id, json.encodeToJsonElement(n))
            sockets.filter { it.user == u }.forEach { it.ws.send(text) }
        }
    }

    private fun frame(type: String, trip: UUID, data: JsonElement) =
        buildJsonObject { put("type", type); put("trip_id", trip.toString()); put("data", data) }.toString()

    /** Sends a trip event to every socket subscribed to the trip (but [except]). */
    private inline fun <reified T> publish(trip: UUID, type: String, data: T, except: Socket? = null) {
        val text = frame(type, trip, json.encodeToJsonElement(data))
        sockets.filter { trip in it.trips && it !== except }.forEach { it.ws.send(text) }
    }

    private inner class Socket : WebSocketListener() {
        lateinit var ws: WebSocket
        var user: UUID? = null
        val trips = HashSet<UUID>()

        fun send(type: String, more: JsonObjectBuilder.() -> Unit = {}) {
            ws.send(buildJsonObject { put("type", type); more() }.toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { ws = webSocket; sockets += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { receive(this, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets -= this }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { sockets -= this }
        }
    }

    private fun receive(s: Socket, text: String) {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        val type = o?.get("type")?.jsonPrimitive?.contentOrNull
        val trip = runCatching { UUID.fromString(o?.get("trip_id")?.jsonPrimitive?.contentOrNull) }.getOrNull()
        val user = s.user
        val member = trip != null && user != null && user in seats[trip].orEmpty()
        when {
            type == "auth" -> {
                val g = o?.get("token")?.jsonPrimitive?.contentOrNull?.let { access[it] }
                if (g != null && g.until.isAfter(clock())) {
                    s.user = g.user
                    s.send("authenticated")
                } else {
                    s.send("error") { put("code", "unauthorized") }
                    s.ws.close(4001, "unauthorized")
                }
            }
            user == null -> s.send("error") { put("code", "unauthenticated") }
            type == "ping" -> s.send("pong")
            type == "subscribe" && member -> { s.trips += trip!!; s.send("subscribed") { put("trip_id", trip.toString()) } }
            type == "typing" && member -> publish(trip!!, "typing", buildJsonObject { put("user_id", user.toString()) }, except = s)
            else -> s.send("error") { put("code", "bad_frame") }
        }
    }

    private companion object {
        const val CODE_SECONDS = 120
        const val RESEND_SECONDS = 60
        const val MAX_ATTEMPTS = 5
        const val UPLOAD_SECONDS = 900
    }
}
