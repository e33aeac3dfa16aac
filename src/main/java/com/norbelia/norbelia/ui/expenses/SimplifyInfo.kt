/*
 * Shows a small round "i" button that opens a dialog explaining debt simplification, with two
 * drawn before-and-after diagrams. SimplifyInfo keeps an open flag in remembered state and
 * composes SimplifyDialog only while that flag is true; the dialog's dismiss callback sets it back
 * to false. The dialog stacks a title, an intro, two Picture cards and three point strings. Each
 * Picture draws on a Canvas in a 300 by 96 unit space scaled to the real width, using arrow, which
 * draws a line and then hands its tip to head for the arrowhead triangle.
 */
package com.norbelia.norbelia.ui.expenses

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The 50 is a percentage, so each corner radius is half the chip's height and the ends stay fully
 * round whatever height the padded text gives it.
 */
private val RoundedCornerShapePill = RoundedCornerShape(50)

/**
 * A small "i" button for the "simplify debts" option — tapping it opens a
 * dialog explaining what simplifying actually does, with two tiny diagrams
 * showing the settlement plan before and after (two transfers becoming one).
 */
@Composable
fun SimplifyInfo() {
    // remember keeps the flag across recompositions of this composable only, and it starts again
    // at false if the button leaves the composition.
    var open by remember { mutableStateOf(false) }
    val c = HamsafarTheme.colors
    // The label is read here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda below.
    val label = stringResource(R.string.simplify_info_label)
    // clip comes before clickable, so the touch ripple is bounded by the 24dp circle rather than a
    // square.
    Box(
        Modifier
            .padding(start = 8.dp)
            .size(24.dp)
            .clip(CircleShape)
            .border(1.dp, c.borderStrong, CircleShape)
            .clickable { open = true }
            .semantics { contentDescription = label }
            .testTag("simplify_info"),
        contentAlignment = Alignment.Center,
    ) {
        Text("i", style = HamsafarType.pill, color = c.primary, fontWeight = FontWeight.Bold)
    }
    // The Dialog's onDismissRequest, fired by a back press or a tap outside it, clears the flag
    // and removes the dialog from the composition.
    if (open) SimplifyDialog(onClose = { open = false })
}

@Composable
private fun SimplifyDialog(onClose: () -> Unit) {
    val c = HamsafarTheme.colors
    Dialog(onDismissRequest = onClose) {
        // Padding is applied before verticalScroll, so the 20dp inset stays fixed and only the
        // content inside it scrolls when it is taller than the dialog.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(HamsafarShapes.card)
                .background(c.surface)
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
                .testTag("simplify_dialog"),
        ) {
            Text(
                stringResource(R.string.simplify_info_title), style = HamsafarType.sheetTitle, color = c.text,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                stringResource(R.string.simplify_info_intro),
                style = HamsafarType.body,
                color = c.muted,
                modifier = Modifier.padding(top = 12.dp),
            )

            // The count chip text comes from its own string resource, so it has to be kept in step
            // with what the straight flag draws: two arrows for true, one for false.
            Picture(R.string.simplify_without, R.string.simplify_two, straight = true)
            Text("↓", style = HamsafarType.section, color = c.primary, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            Picture(R.string.simplify_with, R.string.simplify_one, straight = false)

            Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(R.string.simplify_point_1, R.string.simplify_point_2, R.string.simplify_point_3).forEach { id ->
                    Text(stringResource(id), style = HamsafarType.body, color = c.text)
                }
            }
        }
    }
}

/**
 * A tiny before/after plan diagram: three people in a row, with two
 * straight arrows (without simplifying: each person pays the next one)
 * or one curved arrow (with simplifying: the right person pays the left
 * one directly).
 */
@Composable
private fun Picture(titleRes: Int, countRes: Int, straight: Boolean) {
    val c = HamsafarTheme.colors
    Column(
        Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.tile)
            .background(c.bg)
            .border(1.dp, c.border, HamsafarShapes.tile)
            .padding(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(titleRes), style = HamsafarType.label, color = c.text,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
            )
            Text(
                stringResource(countRes), style = HamsafarType.pill, color = c.primary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShapePill)
                    .background(c.primaryTint)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        val line = c.primary
        val three = listOf(c.primary, c.accent, c.sun)
        // aspectRatio makes the height equal to width × 96 / 300, so one factor k taken from the
        // width also fits the height. For example, a 600px width gives k = 2 and a height of
        // 192px.
        Canvas(Modifier.padding(top = 8.dp).fillMaxWidth().aspectRatio(300f / 96f)) {
            // Scale the 300x96 drawing to whatever width we get.
            val k = size.width / 300f

            // Three people in a row
            listOf(250f, 150f, 50f).forEachIndexed { i, x ->
                drawCircle(three[i], radius = 20f * k, center = Offset(x * k, 34f * k))
            }
            if (straight) {
                // Two separate arrows, each its own clean straight line, nothing crossing.
                arrow(line, 228f * k, 34f * k, 172f * k, 34f * k, k)
                arrow(line, 128f * k, 34f * k, 72f * k, 34f * k, k)
            } else {
                // One curved arrow from the right person to the left one, bowing up over the middle.
                val path = Path().apply {
                    moveTo(240f * k, 12f * k)
                    // Both control points are at y = −6, above the start and end height of 12,
                    // which pulls the middle of the curve up over the middle circle.
                    cubicTo(200f * k, -6f * k, 100f * k, -6f * k, 62f * k, 12f * k)
                }
                drawPath(path, line, style = Stroke(width = 2.5f * k, cap = StrokeCap.Round))
                // The head points from the last control point to the end point, because a cubic's
                // tangent at its end runs along that segment, so the arrowhead lines up with the
                // curve's final direction.
                head(line, Offset(62f * k, 12f * k), Offset(100f * k, -6f * k), k)
            }
        }
        Text(stringResource(R.string.simplify_arrow_note), style = HamsafarType.caption, color = c.muted)
    }
}

/** A straight arrow from ([x1], [y1]) to ([x2], [y2]), with its head at the end. */
private fun DrawScope.arrow(color: Color, x1: Float, y1: Float, x2: Float, y2: Float, s: Float) {
    // The stroke width of 2.5 × s matches the curved path, so both pictures draw lines of the same
    // weight.
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = s * 2.5f, cap = StrokeCap.Round)
    head(color, Offset(x2, y2), Offset(x1, y1), s)
}

/** An arrowhead at [tip], fanning backward toward [from]. */
private fun DrawScope.head(color: Color, tip: Offset, from: Offset, k: Float) {
    // atan2 gives the direction of travel from `from` to `tip`. For the leftward arrow from x 228
    // to x 172 the angle is π. If the two points are equal, atan2(0, 0) is 0 and the head points
    // right.
    val angle = atan2(tip.y - from.y, tip.x - from.x)
    val len = 7f * k
    // The spread is 0.5 radians on each side of the reversed direction. With len 7 each barb sits
    // cos(0.5) × 7 ≈ 6.14 units behind the tip and sin(0.5) × 7 ≈ 3.36 units to the side.
    val spread = 0.5f
    val a = tip - Offset(cos(angle - spread) * len, sin(angle - spread) * len)
    val b = tip - Offset(cos(angle + spread) * len, sin(angle + spread) * len)
    // drawPath uses the default fill, so the closed triangle is drawn as a solid head rather than
    // an outline.
    drawPath(Path().apply { moveTo(tip.x, tip.y); lineTo(a.x, a.y); lineTo(b.x, b.y); close() }, color)
}
