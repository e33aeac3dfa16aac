/*
 * Shows a sequence of slides in a horizontal pager. Above the pager are a page counter and an
 * optional Skip link; below it are progress dots and a main button. Slides owns the pager state,
 * and both SlideCard and Dots read pager.currentPage to draw the current position. The main button
 * moves forward one page at a time until the last slide, where it calls onDone instead; Skip also
 * calls onDone. When tour is set, each shown page, each skip and each finished tour is recorded
 * through Usage.step.
 */
package com.norbelia.norbelia.ui.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.norbelia.norbelia.R
import com.norbelia.norbelia.data.analytics.Usage
import com.norbelia.norbelia.domain.toPersianDigits
import com.norbelia.norbelia.ui.common.Mascot
import com.norbelia.norbelia.ui.theme.HamsafarTheme
import com.norbelia.norbelia.ui.theme.HamsafarType

import kotlinx.coroutines.launch

/**
 * doneLabel is a string resource id shown on the main button once the last slide is reached;
 * earlier slides show R.string.tour_next instead.
 */
@Composable
fun Slides(
    slides: List<Slide>,
    doneLabel: Int,
    onDone: () -> Unit,
    // Whether Skip is offered before the last slide.
    skippable: Boolean = true,
    modifier: Modifier = Modifier,
    // When set, every shown page and every skip/done is logged under this id
    // (`<id>_<page>` per slide, `<id>` for the full watch).
    tour: String? = null,
) {
    val colors = HamsafarTheme.colors
    val pager = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    // last is recomputed on each recomposition from the current page; with three slides it is true
    // only at page index 2, and with a single slide it is true at once, so Skip never appears.
    val last = pager.currentPage == slides.size - 1

    // Logs each page as it is shown.
    LaunchedEffect(pager.currentPage) {
        // The effect is keyed on the page index, so it runs on first composition and again on each
        // page change. Page numbers are logged 1-based, so index 0 of tour "intro" logs "intro_1".
        if (tour != null) Usage.step("${tour}_${pager.currentPage + 1}", "shown")
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("slides"),
    ) {
        // The counter sits on the start edge and Skip on the end.
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both numbers are 1-based and converted to Persian digits before being placed into
            // tour_counter; index 2 of five slides yields 3 and 5. weight(1f) takes the free width
            // and pushes Skip to the end edge.
            Text(
                text = stringResource(
                    R.string.tour_counter,
                    (pager.currentPage + 1).toString().toPersianDigits(),
                    slides.size.toString().toPersianDigits(),
                ),
                color = colors.muted,
                style = HamsafarType.caption,
                modifier = Modifier.weight(1f),
            )
            // Skip is hidden on the last slide, where the main button already finishes the tour.
            if (skippable && !last) Text(
                text = stringResource(R.string.tour_skip),
                color = colors.muted,
                style = HamsafarType.label,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable {
                        // A skip logs the page it happened on, not a "done" event, so a skipped
                        // tour and a fully watched one stay distinguishable in the logs.
                        if (tour != null) Usage.step("${tour}_${pager.currentPage + 1}", "skip")
                        onDone()
                    }
                    .padding(8.dp)
                    .testTag("tour_skip"),
            )
        }

        // active is true only for the page the pager reports as current; SlideCard passes it on to
        // tourMotion.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
            SlideCard(slides[page], active = pager.currentPage == page)
        }

        // The dots take the same currentPage as the counter, so the two stay in step during
        // swipes.
        Dots(slides.size, pager.currentPage)

        Box(
            modifier = Modifier
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.primary)
                .clickable {
                    // On the last slide the bare tour id is logged as "done" before onDone.
                    // Otherwise the pager scrolls to the next page inside the remembered scope,
                    // because animateScrollToPage is a suspend call and cannot run directly in a
                    // click handler.
                    if (last) {
                        if (tour != null) Usage.step(tour, "done")
                        onDone()
                    } else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                }
                .testTag("tour_next"),
            contentAlignment = Alignment.Center,
        ) {
            // The label follows last, switching to doneLabel when the final page becomes current.
            Text(
                text = stringResource(if (last) doneLabel else R.string.tour_next),
                color = colors.onPrimary,
                style = HamsafarType.base,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun SlideCard(slide: Slide, active: Boolean) {
    val colors = HamsafarTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Only the picture branch applies tourMotion, so slide.motion and active have no effect on
        // icon or mascot slides.
        when {
            // A picture wins over an icon.
            slide.picture != null -> Image(
                painter = painterResource(slide.picture),
                contentDescription = null,
                modifier = Modifier.size(240.dp).tourMotion(slide.motion, active),
            )
            // Without an icon the mascot is shown instead.
            slide.icon == null -> Mascot(size = 150.dp)
            else -> Box(
                modifier = Modifier
                    .size(132.dp)
                    .clip(CircleShape)
                    .background(if (slide.accent) colors.accentTint else colors.primaryTint),
                contentAlignment = Alignment.Center,
            ) {
                // The accent flag picks the accent tint for the circle and accentText for the
                // icon; otherwise both use primary colors.
                Icon(
                    painter = painterResource(slide.icon),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = if (slide.accent) colors.accentText else colors.primary,
                )
            }
        }

        // title and body are string resource ids resolved here, so every slide needs both.
        Text(
            text = stringResource(slide.title),
            color = colors.text,
            style = HamsafarType.title,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 20.dp),
        )
        Text(
            text = stringResource(slide.body),
            color = colors.muted,
            style = HamsafarType.body,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(top = 20.dp)
                // Caps the paragraph width.
                .widthIn(max = 300.dp),
        )
    }
}

@Composable
private fun Dots(count: Int, selected: Int) {
    val colors = HamsafarTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // One dot is drawn per slide, and each dot animates its own width and color independently.
        repeat(count) { i ->
            val active = i == selected
            // The selected dot widens into a dash.
            val width by animateDpAsState(if (active) 24.dp else 8.dp, label = "dot width")
            // The color change uses the same active test as the width, so the dot that widens also
            // turns primary while the others fade to borderStrong.
            val tint by animateColorAsState(
                if (active) colors.primary else colors.borderStrong,
                label = "dot color",
            )
            // size(width, 8.dp) overrides the width while keeping the 8dp height. Clipping to
            // CircleShape makes 8×8 dots round and turns the 24×8 selected dot into a pill.
            Box(
                Modifier
                    .height(8.dp)
                    .size(width, 8.dp)
                    .clip(CircleShape)
                    .background(tint),
            )
        }
    }
}
