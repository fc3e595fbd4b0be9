/*
 * Wraps dismissShortcutIntro in a no-argument closure that captures the repository and both flags,
 * so a handler can invoke it directly.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

private fun dismissShortcutIntroAction(
        repo: CampusRepository,
        showShortcutIntro: MutableState<Boolean>,
        shortcutIntroAcknowledged: MutableState<Boolean>,
    ): () -> Unit = { dismissShortcutIntro(repo, showShortcutIntro, shortcutIntroAcknowledged) }
