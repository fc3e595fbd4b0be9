package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Returns a closure that dismisses the welcome through campusDismissWelcome.
 */
private fun dismissWelcomeAction(
        repo: CampusRepository,
        dismissedWelcome: MutableState<Boolean>,
    ): () -> Unit = { campusDismissWelcome(repo, dismissedWelcome) }
