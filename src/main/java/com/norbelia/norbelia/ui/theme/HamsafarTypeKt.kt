package com.norbelia.norbelia.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.norbelia.norbelia.R

/** Estedad — display / numbers / headings. */
val Estedad = FontFamily(
    Font(R.font.estedad_regular, FontWeight.Normal),
    Font(R.font.estedad_semibold, FontWeight.SemiBold),
    Font(R.font.estedad_bold, FontWeight.Bold),
    Font(R.font.estedad_extrabold, FontWeight.ExtraBold),
)

/** Vazirmatn — body / UI. */
val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/** Material 3 type scale mapped onto the Hamsafar roles. */
val HamsafarTypography = Typography(
    displaySmall = HamsafarType.hero,
    headlineMedium = HamsafarType.hero,
    headlineSmall = HamsafarType.title,
    titleLarge = HamsafarType.title,
    titleMedium = HamsafarType.section,
    bodyLarge = HamsafarType.body,
    bodyMedium = HamsafarType.label,
    bodySmall = HamsafarType.caption,
    labelLarge = HamsafarType.label,
    labelSmall = HamsafarType.tab,
)
