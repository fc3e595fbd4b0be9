package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Returns a closure that forwards each target page to navigate with these states.
 */
private fun navigateAction(
        repo: CampusRepository,
        page: MutableState<String>,
        layoutDraft: MutableState<ArrayList<String>>,
        pageHistory: MutableState<List<String>>,
    ): (String) -> Unit = { target -> navigate(repo, page, layoutDraft, pageHistory, target) }
