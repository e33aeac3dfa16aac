/*
 * Requests the notification permission when first composed and records in a private
 * shared-preferences flag that the request was made. A relaunch then skips the prompt.
 */
package com.norbelia.norbelia.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

private const val PREFS = "norbelia_permissions"
private const val ASKED = "notifications_asked"

/**
 * Asks for POST_NOTIFICATIONS only once; the answer is not used here.
 * On pre-13 systems the permission does not exist and this is a no-op.
 */
@Composable
fun AskForNotifications() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    // The Unit key makes this run once when the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An existing grant returns before the flag is written, so ASKED stays false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return@LaunchedEffect
        if (prefs.getBoolean(ASKED, false)) return@LaunchedEffect
        // The flag is written before launching, so the request is not repeated even if the dialog
        // is dismissed. apply() writes asynchronously.
        prefs.edit().putBoolean(ASKED, true).apply()
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
