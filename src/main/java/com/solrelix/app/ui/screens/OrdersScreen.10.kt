package com.solrelix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solrelix.app.ui.theme.Radius
import com.solrelix.app.ui.theme.brandPrimary
import com.solrelix.app.ui.theme.ink
import com.solrelix.app.ui.theme.mist
import com.solrelix.app.ui.theme.priceRed

// Draws one step of the appeal progress list: a marker with a connecting line, and the step's
// title and subtitle.
@Composable
private fun AppealProgressStep(
    title: String,
    subtitle: String,
    marker: String,
    active: Boolean,
    completed: Boolean,
    isLast: Boolean
) {
    // `completed` is checked first, so a step flagged both completed and active is drawn in
    // `brandPrimary`, not `priceRed`.
    val color = when {
        completed -> brandPrimary
        active -> priceRed
        else -> mist.copy(alpha = 0.45f)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(Radius.pillShape)
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                Text(marker, color = Color.White, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            }
            if (!isLast) {
                // The connector reuses the marker colour at 35% alpha, so the line below each step
                // reflects that step's state. The last step has no connector.
                Box(Modifier.width(2.dp).height(34.dp).background(color.copy(alpha = 0.35f)))
            }
        }
        // The 12dp bottom padding spaces non-last steps apart. The last step gets none, so no gap
        // trails the list.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (isLast) 0.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Title colour depends only on `active`, so a completed step that is not active shows
            // a `mist` title even though its marker uses `brandPrimary`.
            Text(title, fontWeight = FontWeight.Bold, color = if (active) ink else mist, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = mist)
        }
    }
}
