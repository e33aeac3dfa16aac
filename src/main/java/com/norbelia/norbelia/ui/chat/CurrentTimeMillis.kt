/*
 * Supplies the wall-clock time in milliseconds as a function object.
 */
package com.norbelia.norbelia.ui.chat

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
