package com.norbelia.norbelia.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.formatDayRange
import java.time.LocalDate

/** Site URL for the app, used in invite messages. */
const val SITE_URL = "https://app.example"

/**
 * The shared share/invite message, one line each:
 *
 *   greeting
 *   destination and date range (date range only when the destination is blank)
 *   ""
 *   prompt to open the app
 *   invite url
 *   ""
 *   about text
 *   site line with [SITE_URL]
 *
 * [inviter], when present and not blank, is mentioned in the greeting.
 */
@Composable
fun inviteMessage(
    url: String,
    name: String,
    destination: String,
    startDate: LocalDate,
    lengthDays: Int,
    inviter: String? = null,
): String {
    val whenText = formatDayRange(startDate, lengthDays)
    // A blank destination drops the name and colon, leaving only the date range.
    val destinationLine = if (destination.isBlank()) whenText else "$destination: $whenText"
    // Null, empty and whitespace-only inviters all fall back to the greeting without an inviter.
    val greeting = if (inviter.isNullOrBlank()) {
        stringResource(R.string.invite_message_hello, name)
    } else {
        stringResource(R.string.invite_message_hello_from, inviter, name)
    }
    // The empty entries become blank lines once joined with newlines, separating the three blocks.
    return listOfNotNull(
        greeting,
        destinationLine,
        "",
        stringResource(R.string.invite_message_open),
        url,
        "",
        stringResource(R.string.invite_message_about),
        stringResource(R.string.invite_message_site, SITE_URL),
    ).joinToString("\n")
}
