// Stand-in for Google sign-in, a sign-in service that is not rebuilt. On SDK 34+ androidx.credentials
// hands a GetCredentialRequest to the framework's android.credentials.CredentialManager; this
// Robolectric shadow of that class answers a Google ID option with a Google ID token credential for
// [GoogleSignInStandIn.account], so the app's own code (ui/login requestGoogleIdToken: CredentialManager
// -> GetGoogleIdOption -> GoogleIdTokenCredential) runs to a token that StandInServer accepts at
// POST v1/auth/google. A test turns it on with @Config(shadows = [GoogleSignInStandIn::class]).
package com.norbelia.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleSignInStandIn {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        executor.execute {
            when {
                email == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "picker dismissed"))
                request.credentialOptions.none { it.type == type } ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no such credential"))
                else -> {
                    val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(GoogleIdTokens.issue(email)).build()
                    callback.onResult(GetCredentialResponse(Credential(type, google.data)))
                }
            }
        }
    }

    companion object {
        /** The Google account the picker returns; null means the user dismisses the picker. */
        @JvmStatic
        var account: String? = "traveller@gmail.com"
    }
}

/** The stand-in's Google ID tokens: JWT-shaped (header.claims.signature), HMAC-SHA256 signed with its own key. */
internal object GoogleIdTokens {
    private val key = SecretKeySpec("norbelia google stand-in".toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun issue(email: String): String {
        val claims = buildJsonObject {
            put("sub", UUID.nameUUIDFromBytes(email.toByteArray()).toString())
            put("email", email)
            put("name", email.substringBefore('@'))
        }
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        return "$unsigned.${sign(unsigned)}"
    }

    /** The claims of a token this stand-in signed, else null. */
    fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        return runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
    }

    private fun sign(text: String): String =
        encoder.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(text.toByteArray()))
}
