/*
 * Calling it with no arguments passes the feature's id to the open callback.
 */
package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.navigation.CampusFeature

internal class FeatureOpenAction(
    private val open: (String) -> Unit,
    private val feature: CampusFeature
) : () -> Unit {
    override fun invoke() = open(feature.id)
}
