/*
 * Describes one shortcut; its optional package and link decide how it opens.
 */
package cn.lorreza.lightxgbeta.navigation

data class CampusFeature(
    val id: String,
    val title: String,
    val symbol: String,
    val description: String,
    val packageName: String? = null,
    val link: String? = null,
)
