package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Behaves the same as dismissShortcutIntroAction; both call dismissShortcutIntro.
 */
private fun dismissShortcutIntroSecondaryAction(
        repo: CampusRepository,
        showShortcutIntro: MutableState<Boolean>,
        shortcutIntroAcknowledged: MutableState<Boolean>,
    ): () -> Unit = { dismissShortcutIntro(repo, showShortcutIntro, shortcutIntroAcknowledged) }
