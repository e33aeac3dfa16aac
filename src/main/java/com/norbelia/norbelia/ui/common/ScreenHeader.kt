/*
 * Builds a shared screen header row. A title column takes whatever width is left, then optional
 * caller content, then a round notification button. ScreenHeader reads the status-bar inset on
 * each composition and passes its click callback to BellButton, which draws the circle and icon.
 * Test tags on the title and the button let UI tests find them.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

private const val HEADER_TOP_DP = 48
/**
 * The line height is 8sp above the 22sp font size, so a title that wraps keeps a gap between its
 * lines.
 */
private const val TITLE_LINE_SP = 30
private const val TITLE_SP = 22

/**
 * Screen header: title, optional subtitle slot, optional trailing slot and a
 * bell button. The top padding is the status-bar inset, but never less than
 * `48dp`.
 */
@Composable
fun ScreenHeader(
  title: String,
  onBell: () -> Unit = {},
  showBell: Boolean = true,
  trailing: @Composable (() -> Unit)? = null,
  subtitle: @Composable (() -> Unit)? = null,
) {
  // Example: a 24dp status bar gives max(24, 48) = 48dp of top padding, while a 56dp bar gives
  // 56dp.
  val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 20.dp, top = maxOf(statusTop, HEADER_TOP_DP.dp), end = 20.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) sizes this column only after the trailing content and bell are measured, so a
    // long title wraps instead of pushing the bell off the row.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = title,
        style = HamsafarType.hero.copy(fontSize = TITLE_SP.sp, lineHeight = TITLE_LINE_SP.sp),
        color = HamsafarTheme.colors.text,
        modifier = Modifier.semantics { heading() }.testTag("screen_title"),
      )
      subtitle?.invoke()
    }
    // The 8dp spacer appears only when both trailing content and the bell are shown, so neither is
    // left with a stray gap.
    if (trailing != null) {
      trailing()
      if (showBell) Spacer(Modifier.width(8.dp))
    }
    if (showBell) BellButton(onClick = onBell)
  }
}

@Composable
fun BellButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val label = stringResource(R.string.header_notifications)
  // clip comes before background and clickable, so the fill and the press ripple are drawn inside
  // the 44dp circle.
  Box(
    modifier = modifier
      .size(44.dp)
      .clip(CircleShape)
      .background(HamsafarTheme.colors.surface)
      .border(BorderStroke(1.dp, HamsafarTheme.colors.border), CircleShape)
      .clickable(onClick = onClick)
      .testTag("bell_button"),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      painter = painterResource(R.drawable.ic_hs_bell),
      contentDescription = label,
      modifier = Modifier.size(20.dp),
      tint = HamsafarTheme.colors.text,
    )
  }
}
