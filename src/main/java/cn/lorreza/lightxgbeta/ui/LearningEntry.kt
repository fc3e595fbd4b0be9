/*
 * Builds the home-screen card for learning-platform to-dos. It works out the current term from
 * preferences and courses. It keeps items that are open, not expired at this moment and judged to
 * belong to that term, then chooses one status line for the card.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.TodoCompletion
import cn.lorreza.lightxgbeta.domain.learningTerm
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 首页的学习通待办入口：本学期未完成、未过期的作业与考试数。 */
@Composable
fun LearningEntry(repository: CampusRepository, onClick: () -> Unit) {
    val learning = repository.learning
    // The term is recomputed only when the preferences or courses objects change.
    val term = remember(repository.preferences, repository.courses) { learningTerm(repository.preferences, repository.courses) }
    val now = System.currentTimeMillis()
    // Only items for which history returns exactly false are counted, so items ruled to an earlier
    // term are left out.
    val open = learning.items.filter { it.completion == TodoCompletion.OPEN && !it.expired(now) && term.history(it) == false }
    GlassCard(Modifier.fillMaxWidth(), onClick = onClick, cornerRadius = 18.dp) {
        Text("学习通待办", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            when {
                learning.busy -> learning.syncStatus.ifBlank { "正在同步学习通待办…" }
                learning.verification != null -> "学习通需要在官网完成验证"
                !learning.hasCurrentSnapshot -> learning.access().context?.let { "下拉刷新以同步本学期待办" } ?: learning.access().reason
                open.isEmpty() -> "本学期暂无未完成的作业或考试"
                else -> "${open.size} 项未完成" + (open.mapNotNull { it.deadline }.minOrNull()?.let { "，最近截止 ${time(it)}" } ?: "")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Formats epoch milliseconds in the device time zone as month, day and 24-hour time.
 */
private fun time(value: Long) =
    DateTimeFormatter.ofPattern("M月d日 HH:mm").format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))
