/*
 * Reusable Compose pieces for task detail and task editor screens, plus small text formatters for
 * counts and timestamps. Most screens wrap content in TaskDetailCard and place titles, body text,
 * meta strips, images and instruction steps inside it. The private inset constants are shared by
 * the card, bottom bar, floating action and publisher row so their edges line up. The meta strip
 * measures its height intrinsically, which is what lets the divider stretch to the height of its
 * neighbouring cells.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solrelix.app.data.model.TaskInstructionStep
import com.solrelix.app.ui.theme.Elevation
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.Sizes
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.brandPrimarySoft
import com.solrelix.app.ui.theme.dividerLine
import com.solrelix.app.ui.theme.surfaceBase
import com.solrelix.app.ui.theme.surfaceMuted
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textSecondary
import com.solrelix.app.ui.theme.textTertiary
import java.util.Locale

/**
 * Outer side inset, used by the card, the bottom bar's inner surface and the floating action so
 * all three line up.
 */
private val CardMargin = 12.dp
/**
 * Inner padding, also used by TaskDetailPublisherRow so its content aligns with card content.
 */
private val CardPaddingHorizontal = 18.dp
private val CardPaddingVertical = 16.dp
/**
 * Sizes.button plus 12 dp, exported for callers; nothing in this file reads it.
 */
val TaskEditorScrollBottomGap = Sizes.button + 12.dp

/**
 * The margin padding comes before clip and background, so it stays transparent outside the rounded
 * shape. The second padding comes after background, so it sits inside the coloured area. Swapping
 * the order would paint the margin or drop the inner padding.
 */
@Composable
fun TaskDetailCard(
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    margin: Dp = CardMargin,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = margin)
            .clip(Radius.smShape)
            .background(surfaceBase)
            .padding(horizontal = CardPaddingHorizontal, vertical = CardPaddingVertical),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content
    )
}

@Composable
fun TaskDetailSectionTitle(
    title: String,
    icon: ImageVector? = null,
    accent: Color = brandPrimary
) {
    // With a null icon only the text is emitted, so the spacedBy gap never appears.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = accent
            )
        }
        Text(
            text = title,
            color = textPrimary,
            style = Heading.section
        )
    }
}

@Composable
fun TaskDetailBodyText(text: String) {
    Text(
        text = text,
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
fun TaskDetailBottomBar(content: @Composable RowScope.() -> Unit) {
    // Two nested surfaces: the outer flat muted one fills the whole bar area, including behind the
    // system navigation bar. The inner raised rounded one is inset by CardMargin and
    // navigationBarsPadding, so it floats above that bar. The caller's content is laid out in a
    // Row inside it.
    Surface(
        color = surfaceMuted,
        contentColor = textPrimary,
        shadowElevation = Elevation.flat
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = CardMargin, top = 8.dp, end = CardMargin),
            shape = Radius.smShape,
            color = surfaceBase,
            contentColor = textPrimary,
            shadowElevation = Elevation.raised,
            content = { Row(content = content) }
        )
    }
}

/**
 * Declared on BoxScope so it can use align(BottomCenter); it can only be called inside a Box. The
 * parent's scrollable content must leave room beneath itself or the button will cover it.
 */
@Composable
fun BoxScope.TaskEditorFloatingAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = CardMargin)
            .navigationBarsPadding()
    ) {
        BountyButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            Text(label, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun TaskDetailPublisherRow(
    nickname: String,
    avatarUrl: String?,
    createdAt: String?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // clickable is added only when onClick is non-null. It comes before padding, so the whole
    // padded row is the touch target and gets the ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = CardPaddingHorizontal, vertical = CardPaddingVertical),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(45.dp)
                .clip(CircleShape)
                .background(brandPrimarySoft),
            contentAlignment = Alignment.Center
        ) {
            // A null or blank URL falls back to a single-character placeholder. This uses the
            // nickname's first char, or a fixed character when the nickname is blank. take(1) cuts
            // by UTF-16 unit, so a surrogate-pair first character is split.
            if (avatarUrl.isNullOrBlank()) {
                Text(
                    text = nickname.ifBlank { "匿" }.take(1),
                    color = textSecondary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
            } else {
                AsyncImage(
                    model = absoluteMediaUrl(avatarUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = nickname.ifBlank { "匿名发布" },
                color = textSecondary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleSmall
            )
            // formatCreatedAt never returns null, so only a null createdAt hides this line. An
            // empty string still shows the prefix alone.
            createdAt?.formatCreatedAt()?.let { formattedTime ->
                Text(
                    text = formattedTime,
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
fun TaskDetailViewCountBadge(viewCount: Int) {
    Row(
        modifier = Modifier
            .clip(Radius.pillShape)
            .background(surfaceMuted)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.Visibility,
            contentDescription = "浏览量",
            modifier = Modifier.size(13.dp),
            tint = textTertiary
        )
        Text(
            text = viewCount.toCompactCount(),
            color = textTertiary,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
fun TaskDetailMetaStrip(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // height(IntrinsicSize.Min) gives the row the height of its tallest child. Without it, the
    // fillMaxHeight in TaskDetailMetaDivider would take the full incoming max height rather than
    // matching the cells.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun TaskDetailMetaCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Both lines are clipped to one line with an ellipsis, so a cell never grows taller than the
    // others. The caller's modifier (for example weight in the strip) controls its width.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = label,
            color = textTertiary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Only has a sensible height inside a parent that fixes its height, such as TaskDetailMetaStrip.
 * It is a 1 dp vertical line.
 */
@Composable
fun TaskDetailMetaDivider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .fillMaxHeight()
            .background(dividerLine)
    )
}

@Composable
fun TaskDetailImage(
    imageUrl: String,
    contentDescription: String?
) {
    // Fills the width and scales to it, so height follows each image's aspect ratio.
    ZoomableAsyncImage(
        imageUrl = imageUrl,
        contentDescription = contentDescription,
        onClickLabel = "查看任务配图大图",
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth
    )
}

@Composable
fun TaskDetailImageSection(title: String, imageUrls: List<String>) {
    // An empty imageUrls list still renders the card with only its title; callers must skip the
    // section themselves if they want nothing shown.
    TaskDetailCard {
        TaskDetailSectionTitle(title = title)
        imageUrls.forEach { imageUrl ->
            TaskDetailImage(imageUrl = imageUrl, contentDescription = title)
        }
    }
}

@Composable
fun TaskInstructionStepsSection(
    steps: List<TaskInstructionStep>,
    title: String = "操作步骤"
) {
    // Steps with neither text nor screenshots are not shown.
    val visibleSteps = steps.filter { it.description.isNotBlank() || it.imageUrls.isNotEmpty() }
    // Returns before emitting anything, so no empty card appears when every step is filtered out.
    if (visibleSteps.isEmpty()) return
    TaskDetailCard(spacing = 12.dp) {
        TaskDetailSectionTitle(title = title)
        // index counts only visible steps, so numbering stays continuous. For example, if the
        // second of three steps is blank, the shown steps read 1 and 2.
        visibleSteps.forEachIndexed { index, step ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "第 ${index + 1} 步",
                    color = brandPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
                // A step with only images shows its label and screenshots with no text line.
                if (step.description.isNotBlank()) {
                    TaskDetailBodyText(step.description)
                }
                step.imageUrls.forEach { imageUrl ->
                    TaskDetailImage(imageUrl = imageUrl, contentDescription = "第 ${index + 1} 步截图")
                }
            }
        }
    }
}

/**
 * Values of 10,000 and above are divided by 10,000, formatted to one decimal with Locale.US
 * (always a dot separator), and given the suffix. A trailing ".0" is then dropped. Examples: 12345
 * gives "1.2" plus suffix, 10000 gives "1" plus suffix, and 99999 rounds to "10" plus suffix.
 * Smaller and negative values print as plain digits.
 */
fun Int.toCompactCount(): String =
    if (this >= 10_000) {
        String.format(Locale.US, "%.1f万", this / 10_000.0).replace(".0万", "万")
    } else {
        toString()
    }

/**
 * Every "T" becomes a space, and everything from the first "." is dropped (the whole string is
 * kept if there is none). The result is then cut to 16 chars. So "YYYY-MM-DDTHH:MM:SS.fff" becomes
 * "YYYY-MM-DD HH:MM" after the fixed prefix. Shorter input passes through whole.
 */
fun String.formatCreatedAt(): String =
    "发布于 ${replace("T", " ").substringBefore(".").take(16)}"

/**
 * Same trimming as formatCreatedAt but without the prefix. An empty input returns an empty string.
 */
fun String.deadlineDisplay(): String =
    replace("T", " ").substringBefore(".").take(16)
