/*
 * Supplies the constant content type "feature" for every feature index; reading items[i] first
 * makes an out-of-range index throw.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.navigation.CampusFeature

private class LifeScreenFeatureContentType(
    private val items: List<CampusFeature>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        items[i]
        return "feature"
    }
}
