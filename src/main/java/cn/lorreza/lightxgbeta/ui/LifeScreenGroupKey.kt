/*
 * Builds each index's key by handing the index and its feature to the supplied key function.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.navigation.CampusFeature

private class LifeScreenGroupKey(
    private val key: (Int, Any) -> Any,
    private val items: List<CampusFeature>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
