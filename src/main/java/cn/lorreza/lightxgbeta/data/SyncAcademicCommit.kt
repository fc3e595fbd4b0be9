/*
 * Holds an academic snapshot paired with a list of changed academic items.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.AcademicItem
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot

internal data class SyncAcademicCommit(
    val snapshot: AcademicSnapshot,
    val changed: List<AcademicItem>
)
