/*
 * A launchable app, identified by its package name and shown by its label.
 */
package cn.lorreza.lightxgbeta.ui

data class LaunchableApp(
    val packageName: String,
    val label: String,
)
