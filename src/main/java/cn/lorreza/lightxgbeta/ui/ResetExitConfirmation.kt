/*
 * Calls reset on the given ExitConfirmation, wrapped as a suspend function.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.domain.ExitConfirmation

private suspend fun resetExitConfirmation(exitConfirmation: ExitConfirmation) {
                    exitConfirmation.reset()
                }
