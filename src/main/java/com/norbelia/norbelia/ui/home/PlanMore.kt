package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme

/**
 * Plan-strip overflow: one link for the count of later items and one for the count of
 * unscheduled items, each shown only when its count is positive. Both open the full plan.
 * Counts are rendered with Persian digits through [stringResource]; the later link comes first.
 */
@Composable
fun PlanMoreLines(later: Int, unscheduled: Int, onOpenPlan: () -> Unit) {
    // When both counts are zero or negative, nothing is emitted.
    if (later > 0) PlanMoreLink(stringResource(R.string.road_plan_more, toPersianDigits(later.toString())), onOpenPlan)
    if (unscheduled > 0) PlanMoreLink(stringResource(R.string.road_plan_unscheduled, toPersianDigits(unscheduled.toString())), onOpenPlan)
}

@Composable
private fun PlanMoreLink(text: String, onClick: () -> Unit) {
    val c = HamsafarTheme.colors
    // Clip comes before clickable so the press ripple stays inside the chip shape, and padding
    // after clickable keeps the padded edge tappable. Both links share one test tag.
    Row(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .clip(HamsafarShapes.chip)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp)
            .testTag("road_plan_more"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = c.primary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        // The arrow is its own Text, so it stays out of the string resource and is drawn without
        // bold.
        Text(" ›", color = c.primary, fontSize = 11.5.sp)
    }
}
