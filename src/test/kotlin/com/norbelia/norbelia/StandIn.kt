package com.norbelia.norbelia

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import com.norbelia.norbelia.data.api.infrastructure.Serializer
import com.norbelia.norbelia.data.api.models.Invite
import com.norbelia.norbelia.data.api.models.OTPRequest
import com.norbelia.norbelia.data.api.models.OTPVerify
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.api.models.TripCreate
import com.norbelia.norbelia.data.session.SessionStore
import com.norbelia.norbelia.ui.onboarding.OnboardingPrefs
import com.norbelia.stubs.StandInServer
import dagger.hilt.internal.GeneratedComponentManagerHolder
import dagger.internal.Provider
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stand-in server (stubs/) for one test, with the app's own session store cleared; helpers set up
 * what a test starts from the way the app and other members would (real server calls).
 */
class StandIn : ExternalResource() {
    lateinit var server: StandInServer
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val json = Serializer.kotlinxSerializationJson

    /**
     * The app's own session store: its Hilt singleton, which Robolectric's application built before the
     * test began (its DataStore file outlives one test's application).
     */
    val session: SessionStore get() {
        val component = (context as GeneratedComponentManagerHolder).componentManager().generatedComponent()
        val field = component.javaClass.declaredFields.first { SessionStore::class.java.name in it.genericType.typeName }
        field.isAccessible = true
        return (field.get(component) as Provider<*>).get() as SessionStore
    }

    override fun before() {
        server = StandInServer().start()
        session.clear()
    }

    override fun after() = server.close()

    /** An account signed in through the server's code flow, its session kept as the app keeps it. */
    fun signIn(phone: String = "09120000001", name: String = "sara"): UUID {
        val id = server.user(phone, name)
        val auth = ApiClient(server.baseUrl, OkHttpClient.Builder()).createService(AuthApi::class.java)
        val tokens = runBlocking {
            auth.requestOTP(OTPRequest(phone, OTPRequest.Intent.signin))
            auth.verifyOTP(OTPVerify(phone, server.devCode(phone)!!)).body()!!
        }
        session.save(tokens.accessToken, tokens.refreshToken)
        OnboardingPrefs(context).markIntroSeen()
        return id
    }

    /** A trip made by [owner] (its current trip) that [members] joined through an invite. */
    fun trip(owner: UUID, vararg members: UUID, name: String = "shomal", start: LocalDate = LocalDate.now(), days: Int = 3): Trip {
        val body = json.encodeToString(TripCreate(name, "ramsar", start, days))
        val trip = json.decodeFromString<Trip>(server.asUser(owner, "POST", "v1/trips", body))
        if (members.isNotEmpty()) {
            val invite = json.decodeFromString<Invite>(server.asUser(owner, "POST", "v1/trips/${trip.id}/invites", "{}"))
            members.forEach { server.asUser(it, "POST", "v1/invites/${invite.token}/join") }
        }
        return trip
    }

    /** [user] calls the API as another member would (a JSON [body]); returns the answer decoded as [T]. */
    inline fun <reified T> call(user: UUID, method: String, path: String, body: String? = null): T =
        json.decodeFromString(server.asUser(user, method, path, body))

    inline fun <reified T> body(value: T): String = json.encodeToString(value)
}

/** A test of the app as a user starts it: the stand-in server, then MainActivity launched on it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val compose: ComposeTestRule = createEmptyComposeRule()
    val server get() = standIn.server
    val context get() = standIn.context

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { compose.waitForIdle() }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Waits (network and socket work runs off the main thread) until a node with [text] shows. */
    fun waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    /** Waits for [check], letting the app's main thread run between looks (the server answers off it). */
    fun waitFor(timeout: Long = 10_000, check: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); check() }

    fun waitForTag(tag: String, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasTestTag(tag))[0]
    }

    /** The whole window as a PNG in target/start/ (the start's screenshots; needs @GraphicsMode(NATIVE)). */
    fun shot(app: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        app.onActivity { activity ->
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val f = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("StartApp: wrote ${f.absolutePath}")
        }
    }
}
