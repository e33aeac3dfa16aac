/*
 * Drives the Me tab under Robolectric and checks each change on the server through me. openMe
 * launches the app and waits until the profile has loaded. darkSwitch and dark read the switch and
 * the drawn theme separately, so tests can require both to agree. The photo test registers Gallery
 * and answers the app's picker intent through pick.
 */
package com.norbelia.norbelia.home

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.MainActivity
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.cache.AppDatabase
import com.norbelia.norbelia.domain.toPersianDigits
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The "Me" tab: profile, username, photo, dark mode and sign-out. */
class SettingsTest : AppTest() {
    /**
     * The tag sits on the dark-mode row, so the switch is found as the toggleable node inside it.
     */
    private val darkSwitch get() = compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("settings_dark_mode")))

    private fun me(id: java.util.UUID) = standIn.call<Me>(id, "GET", "v1/me")

    private fun openMe(): ActivityScenario<MainActivity> = launch().also {
        waitForTag("tab_me").tap()
        waitForTag("settings_username")
    }

    /** Whether the app draws its dark theme (its light status-bar icons). */
    private fun ActivityScenario<MainActivity>.dark(): Boolean {
        var dark = false
        onActivity { dark = !WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return dark
    }

    /**
     * The first open caches a light profile. The theme then turns dark on the server. The second
     * open must show the cached phone and name at once, with no wait, and only then switch to
     * dark.
     */
    @Test fun profileFromItsCacheThenTheServer() {
        val me = standIn.signIn()
        openMe().close()
        compose.waitForIdle()
        // Another device turned dark mode on: the cached light profile shows, then the server's theme.
        server.asUser(me, "PATCH", "v1/me/settings", """{"theme":"dark"}""")
        val app = openMe()
        compose.onNodeWithTag("settings_phone").assertTextEquals("09120000001".toPersianDigits())
        compose.onNodeWithTag("settings_username").assertTextEquals("sara")
        compose.waitUntil(10_000) { app.dark() }
        darkSwitch.assertIsOn()
    }

    @Test fun changeUsernameWithItsErrors() {
        val me = standIn.signIn()
        openMe()
        val field = compose.onNodeWithTag("settings_username")
        // A name of blanks only and a 31-character name are both refused with the error, and the
        // server keeps the old name.
        for (bad in listOf("   ", "x".repeat(31))) {
            field.performTextClearance()
            field.performTextInput(bad)
            compose.onNodeWithTag("settings_save_username").tap()
            compose.onNodeWithTag("settings_username_error").assertTextEquals(text(R.string.settings_username_invalid))
        }
        assertEquals("sara", me(me).username)
        field.performTextClearance()
        // Leading and trailing spaces are trimmed before the name is saved.
        field.performTextInput("  niloo ")
        compose.onNodeWithTag("settings_save_username").tap()
        waitForText(text(R.string.settings_username_saved))
        assertEquals("niloo", me(me).username)
    }

    /** The gallery the photo picker hands back: a type by file extension, a few bytes each. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/" + uri.lastPathSegment!!.substringAfter('.')
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun ActivityScenario<MainActivity>.pick(name: String, bytes: InputStream = ByteArrayInputStream(ByteArray(2048) { it.toByte() })) {
        val uri = Uri.parse("content://gallery/$name")
        shadowOf(context.contentResolver).registerInputStream(uri, bytes)
        compose.onNodeWithTag("avatar_camera").tap()
        compose.waitForIdle()
        onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun changeAndRemoveThePhoto() {
        val me = standIn.signIn()
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        val app = openMe()
        app.pick("a.gif")
        waitForText(text(R.string.settings_photo_error_type))
        // A photo the gallery fails to read is dropped, and the app goes on.
        app.pick("c.png", object : InputStream() { override fun read(): Int = throw IOException("unreadable") })
        app.pick("b.png")
        waitForTag("avatar_remove")
        assertNotNull(me(me).avatarUploadId)
        compose.onNodeWithTag("avatar_remove").tap()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("avatar_remove").fetchSemanticsNodes().isEmpty() }
        assertNull(me(me).avatarUploadId)
    }

    @Test fun darkModeIsKeptOnTheServer() {
        val me = standIn.signIn()
        val app = openMe()
        darkSwitch.tap()
        waitFor { me(me).settings.theme.value == "dark" }
        compose.waitUntil(10_000) { app.dark() }
        // Without the server the switch goes back.
        server.close()
        darkSwitch.tap()
        compose.waitForIdle()
        // assertIsOn throws until the switch is back on, so runCatching turns it into the boolean
        // waitUntil needs.
        compose.waitUntil(10_000) { runCatching { darkSwitch.assertIsOn() }.isSuccess && app.dark() }
    }

    @Test fun signOutClearsTheSessionAndEveryCache() {
        standIn.signIn()
        openMe()
        // The Me and expenses tabs have cached what they loaded.
        val cached = listOf("profile", "expenses").map { File(context.filesDir, "tab-cache/$it.json") }
        // Waits for both files to exist first, so their absence later shows that sign-out deleted
        // them, not that they were never written.
        waitFor { cached.all { it.exists() } }
        compose.onNodeWithTag("settings_sign_out").tap()
        waitForTag("confirm_yes").tap()
        waitForText(text(R.string.login_send_code))
        assertNull(standIn.session.accessToken())
        assertTrue(cached.none { it.exists() })
        val db = standIn.singleton<AppDatabase>()
        waitFor { runBlocking { db.homeSnapshots().get() } == null }
    }
}
