/*
 * Logs in with a username, password and id, without the trailing true.
 */
package cn.lorreza.lightxgbeta.data

internal fun manualLoginResult(username: String, password: String, id: String) =
    SchoolLoginApi.login(username, password, id)
