package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.lorreza.lightxgbeta.update.Announcement

/** Hoisted state holder for the announcement dialog. */
class AnnouncementController {
  /**
   * Null means no announcement dialog is shown. None of these fields outlive this controller
   * instance.
   */
  var shown by mutableStateOf<Announcement?>(null)
  /** Keys dismissed during the current run. */
  var dismissedThisRun by mutableStateOf(setOf<String>())
  var busy by mutableStateOf(false)
  /** Set by the main screen while an announcement is pending or being fetched there. */
  var active by mutableStateOf(false)
}
