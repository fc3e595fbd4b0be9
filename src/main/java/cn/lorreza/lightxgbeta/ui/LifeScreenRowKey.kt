/*
 * Builds each row's key by handing the row index and that row's feature list to the supplied key
 * function.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.navigation.CampusFeature

private class LifeScreenRowKey(
    private val key: (Int, Any) -> Any,
    private val items: List<List<CampusFeature>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
