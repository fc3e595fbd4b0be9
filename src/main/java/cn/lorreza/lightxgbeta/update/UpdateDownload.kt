/*
 * Pairs a release node with a package URL for one download.
 */
package cn.lorreza.lightxgbeta.update

data class UpdateDownload(
    val node: UpdateNode,
    val url: String,
)
