package com.norbelia.norbelia.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography roles. Apply as `style = HamsafarType.title`.
 */
object HamsafarType {
    /** Hero / big screen amount — 27sp, w800, Estedad. */
    val hero = TextStyle(fontSize = 27.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Estedad, lineHeight = 36.sp)

    /** Screen title — 20sp, w800, Estedad. */
    val title = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Estedad, lineHeight = 28.sp)

    /** Mid-size display number — 21sp, w800, Estedad. */
    val number = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Estedad, lineHeight = 28.sp)

    /** Section heading — 15sp, w700, Estedad. */
    val section = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Estedad, lineHeight = 22.sp)

    /** Default body / UI — 16sp, w400, Vazirmatn. */
    val base = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = Vazirmatn, lineHeight = 24.sp)

    /** Small body / labels — 14sp, w400, Vazirmatn. */
    val body = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Vazirmatn, lineHeight = 22.sp)

    /** Muted meta / column header — 13sp, w500, Vazirmatn. */
    val label = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Vazirmatn, lineHeight = 20.sp)

    /** Tiny meta, timestamps — 12sp, w400, Vazirmatn. */
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = Vazirmatn, lineHeight = 18.sp)

    /** Tab bar labels — 11sp, w500, Vazirmatn. */
    val tab = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = Vazirmatn, lineHeight = 14.sp)

    /** Sheet / dialog title — 18sp, w800, Estedad. */
    val sheetTitle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Estedad, lineHeight = 26.sp)

    /** List-row amount — 16sp, w800, Estedad. */
    val amount = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Estedad, lineHeight = 24.sp)

    /** Editable field label — 12.5sp, w500, Vazirmatn. */
    val fieldLabel = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, fontFamily = Vazirmatn, lineHeight = 18.sp)

    /** Pill / chip text — 11.5sp, w500, Vazirmatn. */
    val pill = TextStyle(fontSize = 11.5.sp, fontWeight = FontWeight.Medium, fontFamily = Vazirmatn, lineHeight = 16.sp)
}
