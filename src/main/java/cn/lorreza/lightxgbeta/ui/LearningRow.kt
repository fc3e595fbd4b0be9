/*
 * Renders one learning to-do as a card. It shows the title, a meta line built from course, kind,
 * status and an optional term warning, and a time line. The time line is coloured as an error once
 * the item has expired at the moment of composition.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.domain.LearningTodo
import cn.lorreza.lightxgbeta.domain.TodoCompletion
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 一条学习通待办；undecided 表示尚无法判断它属于本学期还是往期。 */
@Composable
fun LearningRow(row: LearningTodo, undecided: Boolean, onClick: () -> Unit) {
    val now = System.currentTimeMillis()
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick, cornerRadius = 18.dp, padding = 14.dp) {
        Text(row.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            listOfNotNull(
                row.courseName,
                row.kind.label,
                row.statusLabel.ifBlank { null } ?: when (row.completion) {
                    TodoCompletion.DONE -> "已完成"
                    TodoCompletion.OPEN -> "未完成"
                    TodoCompletion.UNKNOWN -> null
                },
                "学期待确认".takeIf { undecided },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A local copy lets the nullable deadline be used without repeated null checks below.
        val deadline = row.deadline
        Text(
            when {
                row.expired(now) -> "已过期" + (deadline?.let { " · 截止 ${time(it)}" } ?: "")
                deadline != null -> "截止 ${time(deadline)}"
                row.published != null -> "发布 ${time(row.published)}"
                else -> "未标注截止时间"
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (row.expired(now)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Same month, day and 24-hour format as the home-screen entry, in the device time zone.
 */
private fun time(value: Long) =
    DateTimeFormatter.ofPattern("M月d日 HH:mm").format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))
