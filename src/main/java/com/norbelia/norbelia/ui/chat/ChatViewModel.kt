package com.norbelia.norbelia.ui.chat

/**
 * 2,500 milliseconds, that is 2.5 seconds.
 */
private const val TYPING_GAP_MS = 2_500L

/**
 * 0.01 of a fraction, one percent.
 */
private const val PROGRESS_STEP = 0.01f
