package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Returns a closure that runs goBack with the same states on every call.
 */
private fun goBackAction(
        repo: CampusRepository,
        page: MutableState<String>,
        pageHistory: MutableState<List<String>>,
        savingLayout: MutableState<Boolean>,
        layoutDraft: MutableState<ArrayList<String>>,
    ): () -> Unit = { goBack(repo, page, pageHistory, savingLayout, layoutDraft) }
