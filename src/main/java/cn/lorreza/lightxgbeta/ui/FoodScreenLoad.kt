/*
 * Loads the food provider list by calling FoodCatalog.load with the Context captured at
 * construction; callers must invoke it from a coroutine.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context

import cn.lorreza.lightxgbeta.data.FoodCatalog
import cn.lorreza.lightxgbeta.domain.FoodProvider

import kotlinx.coroutines.CoroutineScope

internal class FoodScreenLoad(
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<FoodProvider> = FoodCatalog.load(context)
}
