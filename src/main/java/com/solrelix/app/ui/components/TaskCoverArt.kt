/*
 * Renders a task's cover: when an image URL is present it is loaded with Coil and cropped into the
 * shape, and otherwise a drawn template is chosen from the task text. The drawn path turns the
 * title or description into a display title. It then picks a template from keyword matches, or,
 * when none match, from a stable sum of character codes, and passes both with the optional badge
 * to that template's composable. Each template gets the caller's modifier already clipped to the
 * shape, and shares CoverTitle, whose font size shrinks as the title grows, and CoverLabel for the
 * badge pill.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solrelix.app.ui.theme.CoverBlue
import com.solrelix.app.ui.theme.CoverBlueDeep
import com.solrelix.app.ui.theme.CoverButter
import com.solrelix.app.ui.theme.CoverCoral
import com.solrelix.app.ui.theme.CoverCream
import com.solrelix.app.ui.theme.CoverGrid
import com.solrelix.app.ui.theme.CoverPaper
import com.solrelix.app.ui.theme.CoverSage
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.SurfaceBase
import com.solrelix.app.ui.theme.SurfaceSunken
import com.solrelix.app.ui.theme.TextOnDark
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.TextPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.TextSecondary

@Composable
fun TaskCoverArt(
    title: String,
    description: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    badge: String? = null,
    shape: Shape = Radius.lgShape,
) {
    // A blank or whitespace-only URL counts as absent, so such tasks fall through to a drawn
    // cover.
    if (!imageUrl.isNullOrBlank()) {
        // Clipping comes before the sunken background, so the fill stays inside the shape and
        // shows wherever the image has painted nothing; Crop fills the whole bounds.
        AsyncImage(
            model = absoluteMediaUrl(imageUrl),
            contentDescription = null,
            modifier = modifier
                .clip(shape)
                .background(SurfaceSunken, shape),
            contentScale = ContentScale.Crop,
        )
        // Returning early keeps the drawn template from being composed under the image.
        return
    }
    // Both values are keyed only on title and description, so recomposition with the same text
    // reuses them; badge changes need no recompute because neither derivation reads it.
    val displayTitle = remember(title, description) { taskCoverDisplayTitle(title, description) }
    val template = remember(title, description) { taskCoverTemplateFor(title, description) }
    // Clipping once here is what trims decorations the templates push past their edges, such as
    // the offset glyph in QuoteCover and the oversized circles in BoldCover.
    val resolvedModifier = modifier.clip(shape)
    when (template) {
        TaskCoverTemplate.Quote -> QuoteCover(title = displayTitle, label = badge, modifier = resolvedModifier)
        TaskCoverTemplate.Note -> NoteCover(title = displayTitle, label = badge, modifier = resolvedModifier)
        TaskCoverTemplate.Grid -> GridCover(title = displayTitle, label = badge, modifier = resolvedModifier)
        TaskCoverTemplate.Bold -> BoldCover(title = displayTitle, label = badge, modifier = resolvedModifier)
    }
}

@Composable
private fun QuoteCover(title: String, label: String?, modifier: Modifier) {
    Box(modifier = modifier.background(CoverCream)) {
        // The negative y offset lets this large glyph overflow the top edge; the clip from
        // TaskCoverArt cuts off the overflow.
        Text(
            "\u201C",
            modifier = Modifier.align(Alignment.TopStart).offset(x = 10.dp, y = (-7).dp),
            color = CoverButter,
            fontSize = 56.sp,
            fontWeight = FontWeight.Black,
        )
        // The 34dp top padding leaves room below the glyph, and the 30dp bottom padding keeps the
        // title clear of the badge pill.
        CoverTitle(
            title = title,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 14.dp, top = 34.dp, end = 12.dp, bottom = 30.dp),
        )
        label?.let {
            CoverLabel(
                text = it,
                foreground = TextSecondary,
                background = SurfaceBase.copy(alpha = 0.72f),
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(15.dp)
                .width(24.dp)
                .height(4.dp)
                .background(CoverButter, Radius.pillShape),
        )
    }
}

@Composable
private fun NoteCover(title: String, label: String?, modifier: Modifier) {
    Box(modifier = modifier.background(CoverSage)) {
        // Inset card: clip and border use the same 10dp radius so the paper fill and its outline
        // line up.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 14.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(CoverPaper)
                .border(1.dp, textPrimary.copy(alpha = 0.08f), RoundedCornerShape(10.dp)),
        )
        // The 9dp top padding with 11dp height spans 9 to 20dp, straddling the card's top edge at
        // 14dp.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 9.dp)
                .width(42.dp)
                .height(11.dp)
                .background(CoverButter.copy(alpha = 0.82f), RoundedCornerShape(2.dp)),
        )
        // Padding of 24dp horizontally sits 12dp inside the card's own 12dp inset, keeping the
        // label, bar and title on the card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 30.dp, end = 24.dp, bottom = 27.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            label?.let {
                // Kotlin's uppercase() ignores the device locale, so the result is the same on
                // every device.
                Text(
                    it.uppercase(),
                    color = textSecondary,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.7.sp,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The bar's width is 32 percent of the column's inner width, so it scales with the
            // cover.
            Box(
                modifier = Modifier
                    .padding(top = 4.dp, bottom = 8.dp)
                    .fillMaxWidth(0.32f)
                    .height(3.dp)
                    .background(CoverCoral, Radius.pillShape),
            )
            CoverTitle(title = title)
        }
        Text(
            "\u2713",
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 23.dp, bottom = 18.dp),
            color = CoverCoral,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun GridCover(title: String, label: String?, modifier: Modifier) {
    Box(modifier = modifier.background(CoverGrid)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The pixel spacing is truncated to Int for the step; at density 2.75, 18dp is 49.5px,
            // so the step becomes 49.
            val spacing = 18.dp.toPx()
            // The range includes 0 and stops at the last multiple not past the width; a 300px
            // width with step 49 draws lines at 0, 49 up to 294, seven in all.
            for (x in 0..size.width.toInt() step spacing.toInt()) {
                drawLine(Color.White.copy(alpha = 0.34f), Offset(x.toFloat(), 0f), Offset(x.toFloat(), size.height))
            }
            for (y in 0..size.height.toInt() step spacing.toInt()) {
                drawLine(Color.White.copy(alpha = 0.34f), Offset(0f, y.toFloat()), Offset(size.width, y.toFloat()))
            }
            // Circle centres are fractions of the canvas size, so they keep their relative places
            // on any cover size.
            drawCircle(CoverCoral, radius = 12.dp.toPx(), center = Offset(size.width * 0.2f, size.height * 0.25f))
            drawCircle(CoverButter, radius = 8.dp.toPx(), center = Offset(size.width * 0.72f, size.height * 0.18f))
            drawCircle(CoverBlue.copy(alpha = 0.62f), radius = 15.dp.toPx(), center = Offset(size.width * 0.58f, size.height * 0.72f))
        }
        label?.let {
            CoverLabel(
                text = it,
                foreground = CoverBlueDeep,
                background = SurfaceBase.copy(alpha = 0.9f),
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
            )
        }
        // The 40dp vertical padding keeps the title clear of the top-left badge and the
        // bottom-right text.
        CoverTitle(
            title = title,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 14.dp, vertical = 40.dp),
            color = CoverBlueDeep,
        )
        Text(
            "# TASK",
            modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
            color = CoverBlue,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun BoldCover(title: String, label: String?, modifier: Modifier) {
    // linearGradient with default offsets runs from the top-left corner toward the bottom-right.
    Box(modifier = modifier.background(Brush.linearGradient(listOf(CoverBlue, CoverBlueDeep)))) {
        // Offset past the top-right corner so only part of the circle shows after the caller's
        // clip.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 26.dp, y = (-30).dp)
                .size(104.dp)
                .clip(CircleShape)
                .background(SurfaceBase.copy(alpha = 0.12f)),
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-24).dp, y = 30.dp)
                .size(88.dp)
                .clip(CircleShape)
                .background(CoverCoral.copy(alpha = 0.72f)),
        )
        label?.let {
            CoverLabel(
                text = it,
                foreground = CoverBlueDeep,
                background = CoverButter,
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
            )
        }
        CoverTitle(
            title = title,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 14.dp, vertical = 42.dp),
            color = TextOnDark,
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(14.dp)
                .size(10.dp)
                .background(CoverButter),
        )
    }
}

@Composable
private fun CoverTitle(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = TextPrimary,
) {
    // The size comes from the length of the display title; a 15-character title gets 20sp with a
    // line height of 20 × 1.18 = 23.6sp.
    Text(
        text = title,
        modifier = modifier,
        color = color,
        fontSize = taskCoverTitleSizeSp(title.length).sp,
        fontWeight = FontWeight.ExtraBold,
        lineHeight = (taskCoverTitleSizeSp(title.length) * 1.18f).sp,
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun CoverLabel(
    text: String,
    foreground: Color,
    background: Color,
    modifier: Modifier = Modifier,
) {
    // Background comes before padding, so the pill encloses the 8dp by 4dp padding around the
    // text.
    Text(
        text = text,
        modifier = modifier
            .background(background, Radius.pillShape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = foreground,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Keyword matches map straight to a template; only text with no keyword match reaches the hash
 * branch.
 */
fun taskCoverTemplateFor(title: String, description: String): TaskCoverTemplate {
    val keyword = coverKeywordFor(title, description)
    return when (keyword) {
        CoverKeyword.Screenshot -> TaskCoverTemplate.Grid
        CoverKeyword.Review -> TaskCoverTemplate.Quote
        CoverKeyword.Survey -> TaskCoverTemplate.Note
        CoverKeyword.Action -> TaskCoverTemplate.Bold
        CoverKeyword.Task -> {
            // Stable pick from the text; the running value stays reduced to a valid index.
            val hash = (title + " " + description).fold(0) { acc, char ->
                (acc + char.code) % TaskCoverTemplate.entries.size
            }
            TaskCoverTemplate.entries[hash]
        }
    }
}

/**
 * Bounds are inclusive, so length 8 gives 24f and 9 gives 22f; zero or negative lengths also give
 * 24f, and anything over 32 gets 16f.
 */
fun taskCoverTitleSizeSp(length: Int): Float = when {
    length <= 8 -> 24f
    length <= 14 -> 22f
    length <= 22 -> 20f
    length <= 32 -> 18f
    else -> 16f
}

fun taskCoverDisplayTitle(title: String, description: String): String {
    // The description is used only when the title is blank; trimming first means a title of only
    // spaces also falls back.
    val trimmed = title.ifBlank { description }.trim()
    // Runs of any whitespace, including newlines and tabs, collapse to one space, so "Fill
    // the\nform" becomes "Fill the form"; a fixed fallback title is used when nothing is left.
    return trimmed.replace(Regex("\\s+"), " ").ifBlank { "\u53d1\u73b0\u4e00\u4e2a\u597d\u4efb\u52a1" }
}

private fun coverKeywordFor(title: String, description: String): CoverKeyword {
    // Matching uses the raw title and description, not the collapsed display title, and contains()
    // is case-sensitive.
    val text = title + " " + description
    // Branches are tested in order and the first match wins, so text matching both the first and
    // second groups gets Screenshot.
    return when {
        text.contains("\u622a\u56fe") -> CoverKeyword.Screenshot
        text.contains("\u8bc4\u8bba") || text.contains("\u53cd\u9988") || text.contains("\u8bc4\u4ef7") -> CoverKeyword.Review
        text.contains("\u95ee\u5377") || text.contains("\u8c03\u7814") || text.contains("\u8c03\u67e5") -> CoverKeyword.Survey
        text.contains("\u4e0b\u8f7d") || text.contains("\u6ce8\u518c") || text.contains("\u5b89\u88c5") || text.contains("\u4f53\u9a8c") -> CoverKeyword.Action
        else -> CoverKeyword.Task
    }
}
