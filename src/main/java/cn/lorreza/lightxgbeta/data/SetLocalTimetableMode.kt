/*
 * Switches to local mode, or otherwise to restoreAccount, falling back to the last school account
 * only while it is still among the stored accounts.
 */
package cn.lorreza.lightxgbeta.data

suspend fun CampusRepository.localTimetableModeBody(enabled: Boolean, restoreAccount: String?, clearLearning: Boolean, approvedLearning: Set<String>, expectedAccount: String?) {
    val target = if (enabled) "local" else restoreAccount
        ?: preferences.lastSchoolAccount?.takeIf { id -> preferences.accounts.any { acct -> acct.id == id } }
    // With no target, the message depends on whether any account is stored.
    if (target == null) {
        tell(if (preferences.accounts.isEmpty()) "请先登录数字信工账户" else "请选择要恢复的数字信工账号")
        return
    }
    changeSchoolAccount(target, clearLearning = clearLearning, approvedLearning = approvedLearning, expectedAccount = expectedAccount)
}
