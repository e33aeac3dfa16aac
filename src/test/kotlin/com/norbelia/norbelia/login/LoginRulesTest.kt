package com.norbelia.norbelia.login

import com.norbelia.norbelia.AppTest
import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.infrastructure.ApiClient
import com.norbelia.norbelia.data.auth.AuthRepository
import com.norbelia.norbelia.data.auth.GoogleAuthApi
import androidx.datastore.preferences.core.stringPreferencesKey
import com.norbelia.norbelia.data.session.DataStoreSessionStore
import com.norbelia.norbelia.data.session.TokenCipher
import com.norbelia.norbelia.data.session.sessionDataStore
import com.norbelia.norbelia.ui.login.CodeError
import com.norbelia.norbelia.ui.login.LoginError
import com.norbelia.norbelia.ui.login.LoginUiState
import com.norbelia.norbelia.ui.login.LoginViewModel
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under sign-in: the resend countdown, the code and phone errors, the stored session. */
@OptIn(ExperimentalCoroutinesApi::class)
class LoginRulesTest : AppTest() {
    private val scheduler = TestCoroutineScheduler()
    private val session by lazy { DataStoreSessionStore(context) }
    private var now = OffsetDateTime.now(ZoneOffset.UTC)

    /** The view model on the app's own repository and the stand-in; its countdown runs on [scheduler]'s time. */
    private fun model(): LoginViewModel {
        server.clock = { now }
        val client = ApiClient(server.baseUrl, OkHttpClient.Builder())
        val auth = AuthRepository(client.createService(AuthApi::class.java), session, google = client.createService(GoogleAuthApi::class.java))
        return LoginViewModel(auth, CoroutineScope(StandardTestDispatcher(scheduler)))
    }

    /** Runs the model's work as the server answers until [what] holds (network calls finish on their own threads). */
    private fun LoginViewModel.await(what: (LoginUiState) -> Boolean): LoginUiState {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            scheduler.runCurrent()
            val s = state.value
            if (what(s)) return s.also { scheduler.runCurrent() }
            check(System.currentTimeMillis() < end) { "still $s" }
            Thread.sleep(5)
        }
    }

    @Test fun resendWaitsItsTimeAndEachCodeErrorShowsItsKind() {
        val phone = "09121234567"
        server.user(phone, "sara")
        val vm = model()
        vm.onPhoneChanged("۰۹۱۲ ۱۲۳-۴۵۶۷")
        vm.requestCode()
        // A second tap before the answer sends nothing, so no wait error follows the sent code.
        vm.requestCode()
        assertEquals(60, vm.await { it.codeSentTo == phone }.resendInSeconds)
        Thread.sleep(300)
        assertNull(vm.await { true }.error)
        // Back to the phone and asked again at once: the server's wait.
        vm.editPhone()
        vm.requestCode()
        vm.await { it.error == LoginError.TOO_SOON }
        now = now.plusSeconds(61)
        vm.requestCode()
        vm.await { it.codeSentTo == phone }
        scheduler.advanceTimeBy(59_500)
        assertEquals(1, vm.state.value.resendInSeconds)
        scheduler.advanceTimeBy(1_000)
        assertEquals(0, vm.state.value.resendInSeconds)
        now = now.plusSeconds(61)
        vm.resendCode()
        val sent = vm.await { it.resendInSeconds == 60 }
        assertEquals(server.devCode(phone), sent.devCode)

        val wrong = if (sent.devCode == "00000") "11111" else "00000"
        repeat(4) {
            vm.onCodeChanged(wrong)
            vm.verifyCode()
            vm.await { it.codeError == CodeError.INVALID }
        }
        vm.onCodeChanged(wrong)
        vm.verifyCode()
        vm.await { it.codeError == CodeError.TOO_MANY }
        now = now.plusSeconds(121)
        vm.onCodeChanged(sent.devCode!!)
        vm.verifyCode()
        vm.await { it.codeError == CodeError.EXPIRED }
        assertNull(session.accessToken())
    }

    @Test fun refusedGoogleTokenAndALostServerShowTheirErrors() {
        val vm = model()
        vm.signInWithGoogle("forged.id.token")
        assertFalse(vm.await { it.error == LoginError.GOOGLE }.signedIn)
        assertNull(session.accessToken())
        server.close()
        vm.onPhoneChanged("09121234567")
        vm.requestCode()
        vm.await { it.error == LoginError.NETWORK }
    }

    @Test fun storedSessionIsReadBackEncryptedAndClearedForGood() {
        var cleared = 0
        session.onCleared { cleared++ }
        session.save("access-1", "refresh-1")
        // A new store reads the tokens back, as the next start of the app does.
        val next = DataStoreSessionStore(context)
        assertEquals("access-1", next.accessToken())
        assertEquals("refresh-1", next.refreshToken())
        // What is written down is the cipher's text, not the token.
        val stored = runBlocking { context.sessionDataStore.data.first() }[stringPreferencesKey("access")]
        assertNotEquals("access-1", stored)
        assertEquals("access-1", TokenCipher().decrypt(stored!!))
        session.clear()
        assertEquals(1, cleared)
        assertNull(DataStoreSessionStore(context).accessToken())
    }
}
