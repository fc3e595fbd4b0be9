/*
 * Composable label whose text depends on whether the id is already among the repository's pins,
 * with one text when present and another otherwise.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.lorreza.lightxgbeta.data.CampusRepository

private class PinButtonLabel(
    private val repo: CampusRepository,
    private val id: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (id in repo.preferences.pins) "取消固定" else "固定")
    }
}
