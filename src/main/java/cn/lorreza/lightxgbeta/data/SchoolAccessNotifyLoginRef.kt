/*
 * Suspending callback that takes only an account identifier string.
 */
package cn.lorreza.lightxgbeta.data

internal fun interface SchoolAccessNotifyLoginRef {
    suspend operator fun invoke(account: String)
}
