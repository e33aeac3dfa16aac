/*
 * Shows a modal dialog where the user picks an hour and a minute on two scrolling, snapping number
 * wheels, then confirms or cancels. TimePickerDialog holds the chosen hour and minute as state.
 * Each NumberWheel reports the row nearest its vertical center through onChange, which writes that
 * state, and the preview text and the Confirm button read it. Confirm passes the current pair to
 * onConfirm, while Cancel and dismissing the dialog both call onCancel.
 */
package com.norbelia.norbelia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.meetTimeLabel
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import kotlin.math.abs

private const val HOURS = 24
private const val MINUTES = 60
/**
 * Odd so that one row sits exactly in the middle, with VISIBLE_ROWS / 2 = 2 rows above and below
 * it.
 */
private const val VISIBLE_ROWS = 5

private val ROW_HEIGHT = 44.dp

/**
 * Dialog time picker: two vertical snapping number wheels (hour / minute) bounded to a
 * valid 0–23 / 0–59 range, with a live preview of the selected time and a Confirm/Cancel
 * row built from [PickerButton].
 */
@Composable
fun TimePickerDialog(
  title: String,
  initialHour: Int,
  initialMinute: Int,
  onConfirm: (Int, Int) -> Unit,
  onCancel: () -> Unit,
) {
  val colors = HamsafarTheme.colors
  // Out-of-range inputs are clamped, so 25 becomes 23 and -3 becomes 0, which keeps the wheel's
  // starting index valid. remember has no key, so a new initialHour passed after the first
  // composition is ignored.
  var hour by remember { mutableIntStateOf(initialHour.coerceIn(0, HOURS - 1)) }
  var minute by remember { mutableIntStateOf(initialMinute.coerceIn(0, MINUTES - 1)) }

  // Tapping outside the dialog or pressing back is handled the same way as the Cancel button.
  Dialog(onDismissRequest = onCancel) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(HamsafarShapes.card)
        .background(colors.surface)
        .padding(20.dp)
        .testTag("time_picker"),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        color = colors.text,
        style = HamsafarType.section,
        fontWeight = FontWeight.ExtraBold,
      )
      // Hold the wheel row LTR regardless of the dialog's locale, so the hour wheel
      // always sits left of the minute wheel.
      CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
          modifier = Modifier.padding(top = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The wheel reads initial only when its list state is first created, so later changes to
          // hour never scroll it. Data flows one way, from the wheel into hour through onChange.
          NumberWheel(count = HOURS, initial = hour, onChange = { hour = it }, tag = "wheel_hour")
          Text(text = ":", style = HamsafarType.title, color = colors.muted)
          NumberWheel(count = MINUTES, initial = minute, onChange = { minute = it }, tag = "wheel_minute")
        }
      }
      // Live preview of the selected time
      val preview = String.format("%02d:%02d", hour, minute)
      // preview is the zero-padded 24-hour string, for example hour 9 and minute 5 give "09:05".
      // It is passed to meetTimeLabel for the text that is shown.
      Text(
        text = meetTimeLabel(preview),
        modifier = Modifier
          .padding(top = 12.dp)
          .testTag("time_picker_preview"),
        color = colors.primary,
        style = HamsafarType.body,
        fontWeight = FontWeight.Bold,
      )

      Row(
        modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // hour and minute are read when the button is clicked, so onConfirm receives the values
        // the wheels reported most recently.
        PickerButton(
          label = stringResource(R.string.time_picker_confirm),
          filled = true,
          tag = "time_picker_ok",
          onClick = { onConfirm(hour, minute) },
          modifier = Modifier.weight(1f),
        )
        PickerButton(
          label = stringResource(R.string.confirm_cancel),
          filled = false,
          tag = "time_picker_cancel",
          onClick = onCancel,
          modifier = Modifier.weight(1f),
        )
      }
    }
  }
}

/** A vertical snapping wheel of zero-padded numbers [0, count) with a highlighted center row. */
@Composable
private fun NumberWheel(count: Int, initial: Int, onChange: (Int) -> Unit, tag: String) {
  val colors = HamsafarTheme.colors
  // Because of the two-row top content padding, the item at index initial starts in the middle
  // row. For example, initial 7 puts item 7 under the highlight.
  val listState = rememberLazyListState(initialFirstVisibleItemIndex = initial)

  // The centered row is the visible item whose vertical center is closest to the
  // viewport's vertical center.
  val centered by remember {
    // Each item's center is offset + size / 2, and the item with the smallest absolute distance to
    // the viewport midpoint wins. Before any items are laid out, the list is empty and the value
    // falls back to initial.
    derivedStateOf {
      val info = listState.layoutInfo
      val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2
      info.visibleItemsInfo
        .minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }
        ?.index ?: initial
    }
  }

  LaunchedEffect(listState) {
    // Keyed on listState, so a single collector runs for the wheel's lifetime. snapshotFlow emits
    // only when centered changes value, and coerceIn keeps each reported value within 0 to count -
    // 1.
    snapshotFlow { centered }.collect { onChange(it.coerceIn(0, count - 1)) }
  }

  // The box is 5 × 44dp = 220dp tall. The highlight is drawn first and centered, so it sits behind
  // the middle row, where snapping leaves the centered item, and the list's text draws over it.
  Box(
    modifier = Modifier
      .width(88.dp)
      .height(ROW_HEIGHT * VISIBLE_ROWS)
      .testTag(tag),
    contentAlignment = Alignment.Center,
  ) {
    // Center selection highlight
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(ROW_HEIGHT)
        .clip(HamsafarShapes.control)
        .background(colors.primaryTint),
    )
    // The vertical padding of two rows on each side lets the first and last numbers scroll up to
    // the center row. Without it, 0 and count - 1 could never be selected.
    LazyColumn(
      modifier = Modifier
        .fillMaxWidth()
        .height(ROW_HEIGHT * VISIBLE_ROWS),
      state = listState,
      contentPadding = PaddingValues(vertical = ROW_HEIGHT * (VISIBLE_ROWS / 2)),
      flingBehavior = rememberSnapFlingBehavior(listState),
    ) {
      // The item index and the number are always equal here, since the list is 0 until count in
      // order.
      itemsIndexed((0 until count).toList()) { index, number ->
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT),
          contentAlignment = Alignment.Center,
        ) {
          // Numbers are zero-padded before digit conversion, so 5 is shown as "05". The centered
          // row is bold and uses the primary color to match the highlight behind it.
          Text(
            text = toPersianDigits(String.format("%02d", number)),
            style = HamsafarType.title,
            fontWeight = if (index == centered) FontWeight.ExtraBold else FontWeight.Normal,
            color = if (index == centered) colors.primary else colors.muted,
            textAlign = TextAlign.Center,
          )
        }
      }
    }
  }
}

/**
 * One of the two bottom buttons: 44dp tall on the `HamsafarShapes.control` shape, either
 * filled with the primary color or bordered on the surface color.
 */
@Composable
private fun PickerButton(
  label: String,
  filled: Boolean,
  tag: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = HamsafarTheme.colors
  // Clipping comes before the background and clickable, so both the fill and the click feedback
  // follow the control shape. The border is added only when the button is not filled.
  Box(
    modifier = modifier
      .height(44.dp)
      .clip(HamsafarShapes.control)
      .background(if (filled) colors.primary else colors.surface)
      .then(
        if (filled) Modifier
        else Modifier.border(1.dp, colors.border, HamsafarShapes.control),
      )
      .clickable(onClick = onClick)
      .testTag(tag),
    contentAlignment = Alignment.Center,
  ) {
    // The text color is chosen to contrast with the matching background: onPrimary on the filled
    // button, and the normal text color on the surface.
    Text(
      text = label,
      style = HamsafarType.body,
      fontWeight = FontWeight.Bold,
      color = if (filled) colors.onPrimary else colors.text,
    )
  }
}
