/*
 * Returns the constant content type "common" for every row index; reading items[i] first makes an
 * out-of-range index throw.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.navigation.CampusFeature

private class LifeScreenRowContentType(
    private val items: List<List<CampusFeature>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        items[i]
        return "common"
    }
}
