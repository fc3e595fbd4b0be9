/*
 * Suspending callback that takes a method name and returns nothing.
 */
package cn.lorreza.lightxgbeta.data

internal fun interface SchoolAccessRecoveredRef {
    suspend operator fun invoke(method: String)
}
