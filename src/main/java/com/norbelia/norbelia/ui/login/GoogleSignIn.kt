package com.norbelia.norbelia.ui.login

import android.app.Activity

/**
 * A cancel returns us to login silently — no toast, no message.
 */
suspend fun runGoogleSignIn(
    activity: Activity,
    onGoogleToken: (String) -> Unit,
    onGoogleFailed: () -> Unit,
) {
    when (val result = requestGoogleIdToken(activity)) {
        is GoogleIdResult.Token -> onGoogleToken(result.value)
        // Cancelled calls neither callback, so no error reaches the login screen.
        GoogleIdResult.Cancelled -> Unit
        GoogleIdResult.Failed -> onGoogleFailed()
    }
}
