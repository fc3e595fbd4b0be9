/*
 * Logs in with a stored account's username, password and id, passing true.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount

internal fun loginResult(account: SchoolAccount) =
    SchoolLoginApi.login(account.username, account.password, account.id, true)
