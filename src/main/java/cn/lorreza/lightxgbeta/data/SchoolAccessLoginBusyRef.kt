/*
 * Non-suspending callback that receives a single Boolean flag value.
 */
package cn.lorreza.lightxgbeta.data

internal fun interface SchoolAccessLoginBusyRef {
    operator fun invoke(value: Boolean)
}
