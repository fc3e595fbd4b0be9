/*
 * Used as a DisposableEffect result, so that disposal calls markAcademicRead for the held service
 * and account.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.DisposableEffectResult
import cn.lorreza.lightxgbeta.data.CampusRepository

class AcademicReadDisposable(
  private val repo: CampusRepository,
  private val service: String,
  private val account: String,
) : DisposableEffectResult {
  override fun dispose() {
    repo.markAcademicRead(service, account)
  }
}
