package com.norbelia.norbelia.ui.login

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

private const val ACTION_SMS_CODE = "com.norbelia.norbelia.SMS_CODE"

/** The first run of exactly five digits (any script) in the message. */
private val SMS_CODE = Regex("(?<!\\p{Nd})\\p{Nd}{5}(?!\\p{Nd})")

/**
 * SMS code autofill without an SMS permission: while a code is out to [phone], the platform hands
 * this app the next SMS that carries the app's own token
 * (SmsManager.createAppSpecificSmsTokenWithPackageInfo, Android 10+; the token is fixed per package
 * and signing key, so the server's SMS text must include it). The code in that SMS goes to
 * [onCode]. Before Android 10, or without telephony, nothing is read.
 */
@Composable
fun SmsCodeEffect(phone: String?, onCode: (String) -> Unit) {
    val context = LocalContext.current
    val latestOnCode by rememberUpdatedState(onCode)
    DisposableEffect(context, phone) {
        if (phone == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@DisposableEffect onDispose {}
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val text = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
                    .joinToString("") { it.messageBody.orEmpty() }
                SMS_CODE.find(text)?.let { latestOnCode(it.value) }
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(ACTION_SMS_CODE), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Mutable, so the platform can fill in the SMS; the package keeps the intent explicit.
        val delivery = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_SMS_CODE).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        runCatching { SmsManager.getDefault().createAppSpecificSmsTokenWithPackageInfo(null, delivery) }
        onDispose { context.unregisterReceiver(receiver) }
    }
}
