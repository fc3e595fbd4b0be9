package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Returns a closure that dismisses the welcome through dismissWelcome.
 */
private fun dismissWelcomeAction(
        repo: CampusRepository,
        dismissedWelcome: MutableState<Boolean>,
    ): () -> Unit = { dismissWelcome(repo, dismissedWelcome) }
