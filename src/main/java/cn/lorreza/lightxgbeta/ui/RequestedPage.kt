/*
 * Consumes a pending page request after onboarding step 6. It resets the back history, checks the
 * learning account before the local account, sends a mismatch to account settings with a message,
 * and otherwise selects a tab or opens the page.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import kotlin.ranges.coerceIn

fun requestedPage(repo: CampusRepository, preferences: Preferences, pageHistory: MutableState<List<String>>, page: MutableState<String>, tab: MutableIntState) {
        // 先校验通知所属账号：账号不符时只提示并转到账号设置，否则跳转到请求的页面。
        if (repo.loaded && preferences.onboardingStep >= 6) {
            val target = repo.requestedPage ?: return
            // 栏目跳转清空返回历史，其他页面返回时回到根页面。
            pageHistory.value = if (target.startsWith("tab:")) emptyList() else listOf("")
            fun clearRequest() {
                repo.requestedPage = null
                repo.requestedAccount = null
                repo.requestedLearningAccount = null
            }
            if (repo.requestedLearningAccount != null && repo.requestedLearningAccount != repo.learning.active) {
                page.value = "settings:accounts"
                repo.tell("这条通知属于其他学习通账号，请先切换账号")
            } else if (repo.requestedAccount != null && repo.requestedAccount != preferences.activeAccount) {
                page.value = "settings:accounts"
                repo.tell("这条通知属于其他本机账号，请先切换账号")
            } else if (target.startsWith("tab:")) {
                // For example, "tab:7" gives tab 3, while "tab:x" or "tab:" gives 0; the page then
                // returns to the root.
                tab.intValue = target.removePrefix("tab:").toIntOrNull()?.coerceIn(0, 3) ?: 0
                page.value = ""
            } else page.value = target
            // Every branch reaches this, so a request is handled once, even after an account
            // mismatch.
            clearRequest()
        }
}
