package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val setupGreen = Color(0xFF399A68)

@Composable
private fun SetupCheckRow(check: SetupCheck) {
    // Top alignment keeps the mark level with the title when the subtitle wraps.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(
            if (check.done) "✓" else "!",
            color = if (check.done) setupGreen else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // Weight 1f gives the text column all width left after the mark, so long titles wrap
        // instead of pushing the mark aside.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(check.title, fontWeight = FontWeight.Medium)
            // A blank note adds nothing, so the label is only the status text; otherwise the note
            // follows after " · ".
            Text(
                (if (check.done) "已完成" else "必要 · 尚未完成") + if (check.note.isBlank()) "" else " · ${check.note}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
