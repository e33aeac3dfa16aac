package com.norbelia.norbelia.ui.settings

private const val PROGRESS_STEP = 0.01f
