/*
 * Composables for the home screen's focus cards: an empty-state card for starting a trip, a
 * settled card with a one-shot dot burst, an old-debt banner and a per-trip status chip. Both
 * cards end with WideButton, which switches between a filled primary look and a bordered surface
 * look. Every piece reads its colors from HamsafarTheme.colors during composition. Burst drives
 * its whole animation from one Animatable progress value, so each dot's position, size and fade
 * stay in step.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.common.rememberMotionEnabled
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// The full-width home button (empty state, settled-state "next trip").
@Composable
fun WideButton(text: String, filled: Boolean, onClick: () -> Unit, tag: String, modifier: Modifier = Modifier, icon: Int? = null) {
  val colors = HamsafarTheme.colors
  // Modifier order matters here. The top padding comes before clip and clickable, so the 12dp gap
  // sits outside the rounded, tappable area. The 48dp height applies only to the clipped button
  // itself.
  Row(
    modifier.padding(top = 12.dp).fillMaxWidth().height(48.dp).clip(HamsafarShapes.control)
      .then(if (filled) Modifier.background(colors.primary) else Modifier.background(colors.surface).border(1.5.dp, colors.borderStrong, HamsafarShapes.control))
      .clickable(onClick = onClick).testTag(tag),
    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon has no content description because the text beside it already labels the button.
    // The centered spacedBy keeps the icon and text grouped together in the middle of the row.
    if (icon != null) Icon(painterResource(icon), null, Modifier.size(20.dp), tint = colors.onPrimary)
    Text(text, color = if (filled) colors.onPrimary else colors.text, fontWeight = FontWeight.Bold, style = HamsafarType.body)
  }
}

// Zero open debts: the settled state.
@Composable
fun SettledCard(tripName: String, onNext: () -> Unit, modifier: Modifier = Modifier) {
  val colors = HamsafarTheme.colors
  Column(
    modifier.fillMaxWidth().clip(HamsafarShapes.card).background(colors.surface).border(1.dp, colors.border, HamsafarShapes.card).padding(16.dp).testTag("home_settled"),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Both children are centered on the same point. The burst dots start on top of the mascot and
    // are then offset outward from that center.
    Box(contentAlignment = Alignment.Center) {
      Mascot(size = 110.dp)
      Burst()
    }
    Text(stringResource(R.string.settled_title), color = colors.text, fontWeight = FontWeight.ExtraBold, style = HamsafarType.title)
    // The settled_body string is formatted with the trip name as its argument.
    Text(stringResource(R.string.settled_body, tripName), color = colors.muted, textAlign = TextAlign.Center, style = HamsafarType.body)
    WideButton(stringResource(R.string.settled_next), filled = true, onClick = onNext, tag = "settled_next")
  }
}

// Colored dots flying out and fading, once; skipped when motion is disabled.
@Composable
private fun Burst() {
  val colors = HamsafarTheme.colors
  val motion = rememberMotionEnabled()
  // remember keeps the same Animatable across recompositions, so the progress is not reset to 0 on
  // every frame.
  val progress = remember { Animatable(0f) }
  // The effect is keyed on motion. When motion is off the animation never starts and progress
  // stays at 0.
  LaunchedEffect(motion) { if (motion) progress.animateTo(1f, tween(BURST_MS)) }
  // The early return comes after the effect is registered, so no dots are emitted at all when
  // motion is disabled.
  if (!motion) return
  val palette = listOf(colors.accent, colors.sun, colors.primary)
  val t = progress.value
  // The dots are spread evenly around a circle. With 14 dots, i=0 has angle 0 and moves to
  // dx=70·t. i=7 has angle π and moves to dx=−70·t. At t=1 the dots lie on an ellipse 70dp wide
  // and 60dp tall.
  repeat(BURST_COUNT) { i ->
    val angle = (i.toDouble() / BURST_COUNT) * 2 * PI
    val dx = (BURST_X * cos(angle) * t).toFloat()
    val dy = (BURST_Y * sin(angle) * t).toFloat()
    // As t goes from 0 to 1, each dot grows from 0.4 to full scale and fades from opaque to
    // invisible. Colors cycle by i % 3, so dot 13 gets the sun color.
    Box(
      Modifier.offset(dx.dp, dy.dp).size(8.dp).scale(0.4f + 0.6f * t).alpha(1f - t)
        .clip(CircleShape).background(palette[i % palette.size]),
    )
  }
}

// Nothing to focus on — the empty state.
@Composable
fun NewTripCard(title: String, body: String, onNewTrip: () -> Unit, modifier: Modifier = Modifier) {
  val colors = HamsafarTheme.colors
  Column(
    modifier.fillMaxWidth().clip(HamsafarShapes.card).background(colors.surface).border(1.dp, colors.border, HamsafarShapes.card).padding(24.dp).testTag("home_empty"),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Mascot(size = 140.dp)
    Text(title, color = colors.text, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, style = HamsafarType.title)
    Text(body, color = colors.muted, textAlign = TextAlign.Center, style = HamsafarType.body.copy(lineHeight = 22.sp))
    WideButton(stringResource(R.string.home_create_trip), filled = true, onClick = onNewTrip, tag = "new_trip_tile", icon = R.drawable.ic_hs_add, modifier = Modifier.padding(top = 0.dp))
    JoinCodeLink()
  }
}

// The old-debt banner: trip name and a settle action.
@Composable
fun OldDebtBanner(trip: Trip, onClick: () -> Unit, modifier: Modifier = Modifier) {
  val colors = HamsafarTheme.colors
  Row(
    modifier.fillMaxWidth().clip(HamsafarShapes.card).background(colors.accentTint).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp).testTag("home_banner"),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the trip text take all the leftover width, so the settle label keeps its
    // natural size at the row's end.
    Text(bannerText(trip.name), modifier = Modifier.weight(1f), color = colors.accentText, style = HamsafarType.caption)
    Text(stringResource(R.string.banner_settle), color = colors.accentText, fontWeight = FontWeight.Bold, style = HamsafarType.caption)
  }
}

// A trip's status chip: open debts or settled. A null openDebts hides it.
@Composable
fun TripStatusChip(openDebts: Int?, modifier: Modifier = Modifier, full: Boolean = false) {
  // A null count emits nothing, so the chip leaves no empty space in its caller's layout.
  if (openDebts == null) return
  val colors = HamsafarTheme.colors
  // Only exactly 0 counts as settled, and full chooses between the long and short settled string.
  // Any other value is converted to Persian digits and formatted into the open-debts string.
  val (bg, fg, text) = if (openDebts == 0) {
    Triple(colors.successTint, colors.success, stringResource(if (full) R.string.status_settled else R.string.status_settled_short))
  } else {
    Triple(colors.accentTint, colors.accentText, stringResource(R.string.status_open_debts, toPersianDigits(openDebts.toString())))
  }
  Text(
    text,
    modifier.clip(HamsafarShapes.pill).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
    color = fg, fontWeight = FontWeight.Bold, style = HamsafarType.tab,
  )
}

/**
 * This is marked composable only because stringResource must be called from composition. It builds
 * "before", a space, the name in bold, a space, then "after".
 */
@Composable
private fun bannerText(name: String): AnnotatedString {
  val before = stringResource(R.string.banner_before)
  val after = stringResource(R.string.banner_after)
  return buildAnnotatedString {
    append(before)
    append(" ")
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(name) }
    append(" ")
    append(after)
  }
}

/**
 * These are the dot count, the burst duration in milliseconds, and the horizontal and vertical
 * reach, which Burst reads as dp.
 */
private const val BURST_COUNT = 14
private const val BURST_MS = 900
private const val BURST_X = 70f
private const val BURST_Y = 60f
