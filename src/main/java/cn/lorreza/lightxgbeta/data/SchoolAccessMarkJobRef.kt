/*
 * Suspending callback that records a key string against an account.
 */
package cn.lorreza.lightxgbeta.data

internal fun interface SchoolAccessMarkJobRef {
    suspend operator fun invoke(account: String, key: String)
}
