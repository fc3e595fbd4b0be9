package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Behaves the same as dismissWelcomeAction; both call dismissWelcome.
 */
private fun dismissWelcomeSecondaryAction(
        repo: CampusRepository,
        dismissedWelcome: MutableState<Boolean>,
    ): () -> Unit = { dismissWelcome(repo, dismissedWelcome) }
