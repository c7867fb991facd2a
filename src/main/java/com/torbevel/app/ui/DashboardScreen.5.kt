package com.torbevel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.torbevel.app.ui.theme.SonicColors

// Permission row that draws a status dot, a title, a description,
// and either a granted label or an action button.
@Composable
private fun PermissionRow(name: String, desc: String, granted: Boolean, actionText: String = "授权", onAction: () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(if (granted) SonicColors.dbGreen else SonicColors.recRed))
            Spacer(Modifier.size(8.dp))
            Text(name, style = MaterialTheme.typography.bodyMedium, color = SonicColors.textPrimary)
            // Weighted spacer pushes the granted label or button to the row's end.
            Spacer(Modifier.weight(1f))
            // The button keeps a 48dp minimum height for touch, and its spoken label is the
            // permission name plus a fixed suffix, whatever actionText says.
            if (granted) Text("已授权", style = MaterialTheme.typography.bodySmall, color = SonicColors.dbGreen)
            else TextButton(
                onClick = onAction,
                modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = name + "授权" },
                colors = ButtonDefaults.textButtonColors(contentColor = SonicColors.cyanText)
            ) { Text(actionText) }
        }
        // Start padding of 16dp equals the 8dp dot plus the 8dp spacer, so the description lines
        // up under the title.
        Text(desc, style = MaterialTheme.typography.bodySmall, color = SonicColors.textSecondary, modifier = Modifier.padding(start = 16.dp))
    }
}
