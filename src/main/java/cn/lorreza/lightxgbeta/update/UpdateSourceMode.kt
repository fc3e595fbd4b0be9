/*
 * Enumerates the update source choices, each with a display label.
 */
package cn.lorreza.lightxgbeta.update

enum class UpdateSourceMode(val label: String) {
    AUTO("自动选择"),
    GITHUB("GitHub"),
    GITEE("Gitee")
}
