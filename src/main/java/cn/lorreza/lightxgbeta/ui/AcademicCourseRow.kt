/*
 * Lays out one row of service cards, taken by index from a list of rows. Each pair in the row
 * gives a title and a route, and tapping a card calls openService with that route.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.AcademicCourseRow(items: List<List<Pair<String, String>>>, openService: (String) -> Unit, index: Int) {
    val row = items[index]
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Weight 1f splits the width equally: three cards each get a third of what remains after
        // the two 12 dp gaps.
        row.forEach { (title, route) -> GlassCard(Modifier.weight(1f).height(76.dp), { openService(route) }, 16.dp) { AcademicCourseLabel(route, title) } }
    }
}
