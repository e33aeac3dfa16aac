@file:JvmName("AnalyticsKt")

package com.norbelia.norbelia.data.analytics

/** The longest a payload value may be. */
private const val CODE_LENGTH = 40

/**
 * Folds free text into a short code: lowercase, runs of anything other than a-z, 0-9, '_', '.'
 * and '-' become '_', leading '_', '-' and '.' are dropped, and the result is cut to
 * [CODE_LENGTH]. An empty result becomes "unknown".
 */
fun code(text: String): String {
    val folded = text.lowercase().replace(Regex("[^a-z0-9_.-]+"), "_")
    // Example: "  Hello World!" folds to "_hello_world_", then becomes "hello_world_"; trailing
    // separators stay.
    val code = folded.trimStart('_', '-', '.').take(CODE_LENGTH)
    return code.ifEmpty { "unknown" }
}
