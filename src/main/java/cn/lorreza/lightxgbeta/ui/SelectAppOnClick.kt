/*
 * Zero-argument click handler that calls select with the app captured at construction.
 */
package cn.lorreza.lightxgbeta.ui

internal class SelectAppOnClick(
    private val select: (LaunchableApp) -> Unit,
    private val app: LaunchableApp,
) : () -> Unit {
    override fun invoke() {
        select(app)
    }
}
