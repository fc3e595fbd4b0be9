/*
 * Removes a feature, but until the config records the removal hint as seen it only marks the id
 * for a first-removal prompt instead.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository

private class RemoveAction(
    private val config: LifeConfig,
    private val id: String,
    private val firstRemove: MutableState<String?>,
    private val repo: CampusRepository,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!config.json.optBoolean("removeHintSeen")) firstRemove.value = id
        else removeFeature(repo, id)
        // Collapses in both branches.
        expanded.value = null
    }
}
