/*
 * Suspending callback that looks up an account's marker string, or null.
 */
package cn.lorreza.lightxgbeta.data

internal fun interface SchoolAccessJobMarkerRef {
    suspend operator fun invoke(account: String): String?
}
