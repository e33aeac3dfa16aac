/*
 * Renders a home-screen card summarizing the user's part of a trip's spending and where their
 * balance stands. WrapUpCard works out a whole-number share percentage from HomeData once. It uses
 * that number both for the percent label and as the fill fraction of the progress bar. It then
 * passes the same HomeData and the tap callback to StandingRow. StandingRow sorts the balance into
 * one Standing case and takes the colors, label, dot content and trailing amount all from that
 * single case, so the parts of the row cannot disagree.
 */
package com.norbelia.norbelia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.home.HomeData
import com.norbelia.norbelia.domain.formatAmount
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.MoneyText
import com.norbelia.norbelia.ui.theme.HamsafarShapes
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType
import kotlin.math.roundToInt

/**
 * "Trip wrap-up" — your share of the trip total and where things stand
 * (you owe / you're owed / all set). Layout: title row, a two-part label
 * (your share % | trip total), a progress bar, your share line, then a tinted
 * status row (borderless).
 *
 * @param data      trip totals (tripTotal / myShare), days since the trip,
 *                  and the who-you-owe hint.
 * @param onSettle  invoked when the status row is tapped.
 */
@Composable
fun WrapUpCard(
    data: HomeData,
    onSettle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HamsafarTheme.colors
    // My share of the group total, as a whole percent (0 guards divide-by-zero).
    val sharePct = if (data.tripTotal > 0) {
        ((data.myShare * 100.0) / data.tripTotal).roundToInt().coerceAtMost(100)
    } else {
        // Reached when tripTotal is zero or negative, giving an empty bar and a 0 percent label.
        // Otherwise, for example, myShare 250 of tripTotal 1000 gives 25.0, which rounds to 25. A
        // share of 1200 of 1000 would give 120, and it is capped to 100 so the fill never grows
        // wider than its track.
        0
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(HamsafarShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, HamsafarShapes.card)
            .padding(16.dp)
            .testTag("home_wrap_up"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title row: "yesterday" or "{N} days ago".
        val daysLabel = if (data.daysAgo <= 1) {
            // A daysAgo of 0 or 1, and any negative value, all show the yesterday string; only 2
            // and above use the counted form.
            stringResource(R.string.wrap_up_yesterday)
        } else {
            // The day count is turned into Persian digits before it is put into the string
            // resource.
            stringResource(R.string.wrap_up_days, data.daysAgo.toString().toPersianDigits())
        }
        Text(
            text = daysLabel,
            color = colors.text,
            fontWeight = FontWeight.ExtraBold,
            style = HamsafarType.section,
        )

        // Two-part label: share % (left, grows) | trip total (right, muted).
        Row(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) lets the percent text take all the leftover width, which pushes the total
            // label to the far end of the row.
            Text(
                text = stringResource(R.string.wrap_up_share_pct, sharePct.toString().toPersianDigits()),
                modifier = Modifier.weight(1f),
                color = colors.muted,
                style = HamsafarType.label,
            )
            // The currency unit is added after a space outside the resource, so the formatted
            // total and the unit come from two separate strings.
            Text(
                text = stringResource(R.string.wrap_up_share_of, formatAmount(data.tripTotal)) +
                    " " + stringResource(R.string.money_unit),
                color = colors.muted,
                style = HamsafarType.label,
            )
        }

        // Progress bar — track + primary fill to the share %.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(50))
                .background(colors.surface2),
        ) {
            // The fill width is the fraction sharePct / 100f of the track, so 25 fills a quarter
            // and 0 draws a fill of zero width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(sharePct / 100f)
                    .height(10.dp)
                    .clip(RoundedCornerShape(50))
                    .background(colors.primary),
            )
        }
        // Shows the formatted myShare amount itself, as the percent above is only relative.
        Text(
            text = stringResource(R.string.wrap_up_share_line, formatAmount(data.myShare)),
            modifier = Modifier.padding(top = 6.dp),
            color = colors.muted,
            style = HamsafarType.caption,
        )

        // The same onSettle callback becomes the click handler of the whole status row.
        StandingRow(data, onSettle)
    }
}

/**
 * Tappable status row whose background, text color, dot, label and trailing amount all follow from
 * one Standing value worked out from owed and receivable.
 */
@Composable
private fun StandingRow(data: HomeData, onClick: () -> Unit) {
    val colors = HamsafarTheme.colors
    // owed is checked first, so when both owed and receivable are positive the row shows the
    // debtor case. Only when neither is positive is the standing Even. For example, owed 0 with
    // receivable 500 gives Creditor.
    val standing = when {
        data.owed > 0 -> Standing.Debtor
        data.receivable > 0 -> Standing.Creditor
        else -> Standing.Even
    }
    // Destructured as row background, label color and dot background; Creditor and Even reuse one
    // color for both text and dot.
    val (rowBg, textColor, dotBg) = when (standing) {
        Standing.Debtor -> Triple(colors.accentTint, colors.accentText, colors.accent)
        Standing.Creditor -> Triple(colors.creditTint, colors.credit, colors.credit)
        Standing.Even -> Triple(colors.successTint, colors.success, colors.success)
    }
    val label = when (standing) {
        // When creditorName is null the generic owed-some string is used instead of the one naming
        // the creditor.
        Standing.Debtor -> data.creditorName?.let { stringResource(R.string.stat_owed_to, it) }
            ?: stringResource(R.string.stat_owed_some)
        Standing.Creditor -> stringResource(R.string.wrap_up_creditor)
        Standing.Even -> stringResource(R.string.wrap_up_even)
    }

    Row(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(HamsafarShapes.control)
            .background(rowBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag("wrap_up_standing"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Status dot — "!" for you-owe, coins for you're-owed, check for all-set.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(dotBg),
            contentAlignment = Alignment.Center,
        ) {
            // Debtor draws a white "!" glyph, while the other two cases draw an icon tinted with
            // the surface color so it shows against the colored dot.
            when (standing) {
                Standing.Debtor -> Text(
                    text = "!",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = HamsafarType.caption,
                )
                Standing.Creditor -> Icon(
                    painter = painterResource(R.drawable.ic_hs_coins),
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colors.surface,
                )
                Standing.Even -> Icon(
                    painter = painterResource(R.drawable.ic_hs_check),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.surface,
                )
            }
        }

        Text(
            text = label,
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f),
            color = textColor,
            fontWeight = FontWeight.Bold,
            style = HamsafarType.base,
        )

        // Even shows no amount. Debtor shows owed and Creditor shows receivable, which matches the
        // field that chose the case in the standing check.
        if (standing != Standing.Even) {
            MoneyText(if (standing == Standing.Debtor) data.owed else data.receivable)
        }
        // Trailing chevron.
        Icon(
            painter = painterResource(R.drawable.ic_hs_chevron_back),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(14.dp),
            tint = colors.icon,
        )
    }
}
