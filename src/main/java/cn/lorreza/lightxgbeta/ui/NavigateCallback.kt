/*
 * Records the current page in the back history, then shows the target; repo and layoutDraft are
 * unused.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import java.util.ArrayList

fun navigate(repo: CampusRepository, page: MutableState<String>, layoutDraft: MutableState<ArrayList<String>>, pageHistory: MutableState<List<String>>, target: String) {
    // This runs before page changes, so the history gains the old page, not the target.
    pageHistory.value = pageHistory.value + page.value
    page.value = target
}
