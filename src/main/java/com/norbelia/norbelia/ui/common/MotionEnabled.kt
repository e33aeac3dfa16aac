package com.norbelia.norbelia.ui.common

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Возвращает false, если в системе масштаб длительности анимаций равен нулю.
 */
@Composable
fun rememberMotionEnabled(): Boolean {
    val context = LocalContext.current
    // The setting is read once and kept, so a later change to the system setting is not seen here.
    return remember {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) != 0f
        }.getOrDefault(true) // при ошибке чтения настройки анимации считаются включёнными
    }
}
