/*
 * Renders a packing-progress card from counts and a percentage supplied by the caller.
 * ProgressCard lays out a summary row above a thin bar drawn by ProgressBar, and both read colors
 * from HamsafarTheme. Numbers are converted with toPersianDigits before display. The card does not
 * derive percent from done and total, so callers must keep them consistent.
 */
package com.norbelia.norbelia.ui.packing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

/**
 * Shared by clip and border, so the outline follows the same rounded corners that clip the
 * background.
 */
private val CardShape = RoundedCornerShape(24.dp)

/**
 * The packing-progress card: a row holding the "packed / total" count
 * and the percentage, over a full-width progress bar.
 */
@Composable
fun ProgressCard(done: Int, total: Int, percent: Int) {
    val colors = HamsafarTheme.colors
    val title = stringResource(R.string.packing_progress)
    // When total is zero, the empty message is shown and done is ignored; otherwise, for example,
    // done 3 and total 8 fill the packing_ready format with both counts in Persian digits.
    val countSummary = if (total == 0) {
        stringResource(R.string.packing_empty)
    } else {
        stringResource(R.string.packing_ready, done.toString().toPersianDigits(), total.toString().toPersianDigits())
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(colors.surface)
            .border(1.dp, colors.border, CardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the count text all the leftover width, which pushes the percentage
            // to the far end of the row.
            Text(
                text = countSummary,
                style = HamsafarType.base,
                color = colors.text,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "${percent.toString().toPersianDigits()}\u066a",
                style = HamsafarType.caption,
                color = colors.muted,
                fontWeight = FontWeight.Bold,
            )
        }
        // The title is never drawn; it reaches the bar only as its accessibility label.
        ProgressBar(percent = percent, label = title)
    }
}

@Composable
private fun ProgressBar(percent: Int, label: String) {
    val colors = HamsafarTheme.colors
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(8.dp)
            .clip(CircleShape)
            .background(colors.border)
            .semantics(mergeDescendants = false) {
                contentDescription = label
                // Reports percent to accessibility services on a 0 to 100 scale; a steps value of
                // 0 marks the range as continuous.
                progressBarRangeInfo = ProgressBarRangeInfo(percent.toFloat(), 0f..100f, 0)
            },
    ) {
        // The fill width is percent / 100f of the track, so 45 gives 0.45; percent must stay
        // within 0..100 because fillMaxWidth rejects fractions outside 0..1.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(percent / 100f)
                .background(colors.primary),
        )
    }
}
