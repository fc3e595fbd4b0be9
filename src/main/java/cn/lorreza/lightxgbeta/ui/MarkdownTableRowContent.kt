/*
 * Draws one Markdown table row in a lazy list, with one bordered, padded box per entry in the
 * shared widths list and cell text drawn by MarkdownText. Header rows get a stronger tint and bold
 * text, and even-indexed rows a faint stripe.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.ui.markdown.MdRow

private class MarkdownTableRowContent(
    private val items: List<MdRow>,
    private val ink: Color,
    private val widths: List<Dp>,
    private val link: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val row = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(
                    ink.copy(
                        alpha = when {
                            // Example: a header row gets alpha 0.07, a body row at index 4 gets
                            // 0.025 and index 5 gets 0. Parity uses the list index, so header rows
                            // count.
                            row.header -> 0.07f
                            index % 2 == 0 -> 0.025f
                            else -> 0f
                        }
                    )
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Cells follow widths, not row.cells: a missing cell draws an empty box, and cells
            // beyond widths are not drawn.
            widths.forEachIndexed { cellIndex, width ->
                val cell = row.cells.getOrNull(cellIndex)
                Box(
                    modifier = Modifier
                        .width(width)
                        .fillMaxHeight()
                        .border(0.5.dp, ink.copy(alpha = 0.12f))
                        .padding(10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Header runs are bolded by copying each one with bold set.
                    val runs = cell?.runs.orEmpty()
                    MarkdownText(
                        runs = if (row.header) runs.map { it.copy(bold = true) } else runs,
                        style = MaterialTheme.typography.bodyMedium,
                        animateNew = false,
                        link = link,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = when (cell?.alignment) {
                            "CENTER" -> TextAlign.Center
                            "RIGHT" -> TextAlign.End
                            else -> TextAlign.Start
                        }
                    )
                }
            }
        }
    }
}
