/*
 * Renders a multi-image picker for Compose: a header row with the title, a status note and a
 * count, a wrapping row of thumbnails ending in an add tile, and a full-screen preview dialog.
 * Image data and all changes to it belong to the caller: `onPick` asks for a new image, and
 * `onRemove` receives the URL of the image to drop. The only local state is `previewUrl`. Tapping
 * a thumbnail sets it, which opens the dialog, and dismissing the dialog clears it. While
 * `isUploading` is true, both the add tile and every thumbnail's remove button are disabled.
 */
package com.solrelix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solrelix.app.ui.UploadedTaskImage
import com.solrelix.app.ui.theme.Heading
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.border
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.linen
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.softWhite
import com.solrelix.app.ui.theme.textPrimary
import com.solrelix.app.ui.theme.textTertiary

/** 多图上传：标题行（状态小字 + 已选数量），下方图片缩略图，「+ 添加」tile 在图片末尾，点任一图片放大预览。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MultiImageUploadBox(
    title: String,
    hint: String? = null,
    images: List<UploadedTaskImage>,
    maxImages: Int = 6,
    isUploading: Boolean,
    firstIsCover: Boolean = false,
    onPick: () -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 点开放大预览的图 url；null = 预览关着
    var previewUrl by remember { mutableStateOf<String?>(null) }
    // Uses >= rather than ==, so a list that already holds more than `maxImages` still counts as
    // full. For example, with 6 images and the default max of 6, the add tile is hidden and the
    // note reads "已达上限".
    val atMax = images.size >= maxImages
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 标题与状态同行：上传中 > 已达上限 > 已有封面时留空 > 提示文案；计数器在最右侧。
        val note = when {
            // The `when` branches are checked in order, so an upload in progress hides the limit
            // notice even when the list is full.
            isUploading -> "上传中…"
            atMax -> "已达上限"
            // Once a cover image exists, the hint has done its job, so the note is dropped rather
            // than repeating it.
            images.isNotEmpty() && firstIsCover -> null
            else -> hint
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                style = Heading.section,
                color = textPrimary,
            )
            if (note != null) {
                Text(
                    text = note,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // Takes the same weighted space the note would have used, so the counter stays
                // pinned to the right edge whether or not a note is shown.
                Spacer(Modifier.weight(1f))
            }
            // Shows the raw size against the limit, for example "3/6", with no clamping.
            Text(
                text = "${images.size}/$maxImages",
                style = MaterialTheme.typography.bodySmall,
                color = textTertiary,
            )
        }
        // 图片 + 末尾「添加」
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index matters only for the cover badge, which goes on the first image and only
            // when `firstIsCover` is set. Removal is keyed by URL, not by index.
            images.forEachIndexed { index, image ->
                ImageThumbnail(
                    url = image.url,
                    enabled = !isUploading,
                    onPreview = { previewUrl = image.url },
                    onRemove = { onRemove(image.url) },
                    badge = if (firstIsCover && index == 0) "封面" else null,
                )
            }
            if (!atMax) {
                AddImageTile(isUploading = isUploading, onPick = onPick)
            }
        }
    }
    // The dialog sits outside the Column, so opening it never changes the layout. It appears only
    // when `absoluteMediaUrl` resolves the stored URL to a non-null value, and dismissing it
    // resets `previewUrl` to null.
    previewUrl?.let { url ->
        absoluteMediaUrl(url)?.let { resolved ->
            ImageViewerDialog(resolved) { previewUrl = null }
        }
    }
}

/** 单个缩略图：圆角底色，点图预览放大，右上角删除「×」。
 *  [badge] 非空时在图左下角叠一个角标胶囊（如「封面」）。 */
@Composable
private fun ImageThumbnail(
    url: String,
    enabled: Boolean,
    onPreview: () -> Unit,
    onRemove: () -> Unit,
    badge: String? = null,
) {
    // The 76.dp size matches `AddImageTile`, so thumbnails and the add tile line up in the FlowRow
    // grid. The clip comes before the background so the tinted fill takes the rounded shape.
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(Radius.smShape)
            .background(linen.copy(alpha = 0.55f))
            .border(1.dp, border.copy(alpha = 0.65f), Radius.smShape)
            .clickable(onClick = onPreview),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop scaling fills the square tile whatever the image's aspect ratio. The model is the
        // resolved absolute URL, the same resolution the preview dialog uses.
        AsyncImage(
            model = absoluteMediaUrl(url),
            contentDescription = "预览图片",
            modifier = Modifier
                .fillMaxSize()
                .clip(Radius.smShape),
            contentScale = ContentScale.Crop,
        )
        // This remove button is a separate clickable drawn over the image in the top-end corner,
        // so tapping it calls `onRemove` rather than opening the preview.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(18.dp)
                .clip(CircleShape)
                .background(Color(0x8C000000))
                .clickable(enabled = enabled, onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Close,
                contentDescription = "删除图片",
                modifier = Modifier.size(11.dp),
                tint = Color.White,
            )
        }
        // The padding before the clip sets the badge in from the corner. The padding after the
        // background becomes the inner spacing of the pill.
        if (badge != null) {
            Text(
                text = badge,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(3.dp)
                    .clip(Radius.pillShape)
                    .background(Color(0x99000000))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 1,
            )
        }
    }
}

/** 「+ 添加」tile：与缩略图同尺寸、描边框，点击选图；上传中显示转圈。 */
@Composable
private fun AddImageTile(isUploading: Boolean, onPick: () -> Unit) {
    // Uses the same size and shape as `ImageThumbnail` so the tile reads as the next slot. Clicks
    // are disabled while uploading, which keeps a second pick from starting mid-upload.
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(Radius.smShape)
            .background(softWhite)
            .border(1.dp, border, Radius.smShape)
            .clickable(enabled = !isUploading, onClick = onPick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the icon and label in the same tile instead of appearing beside it,
        // so the tile's footprint does not change.
        if (isUploading) {
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                color = ink,
                strokeWidth = 2.dp,
            )
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = "添加图片",
                    modifier = Modifier.size(30.dp),
                    tint = ink,
                )
                Text(
                    text = "添加",
                    style = MaterialTheme.typography.labelSmall,
                    color = mist,
                )
            }
        }
    }
}
