/*
 * Binds the repository, service, coroutine scope and year and semester states into one no-argument
 * function that runs refresh.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import kotlinx.coroutines.CoroutineScope

internal class AcademicRecordsScreenRefreshAction(
  private val repo: CampusRepository,
  private val service: String,
  private val scope: CoroutineScope,
  private val yearState: MutableState<String>,
  private val semesterState: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    // The state holders themselves are passed, not their values, so refresh works with current
    // state rather than values from construction.
    refresh(repo, service, scope, yearState, semesterState)
  }
}
