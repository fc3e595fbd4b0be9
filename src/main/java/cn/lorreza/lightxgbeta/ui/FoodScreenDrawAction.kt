/*
 * Wraps the food screen's draw inputs in a no-argument function object, so one instance can be
 * passed anywhere a plain () -> Unit callback is expected. Each invocation hands every stored
 * list, repository, scope and state holder unchanged to foodScreenDraw, so changes that call makes
 * are seen by everyone holding the same MutableState and MutableSet instances.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.DishChoice
import cn.lorreza.lightxgbeta.domain.FoodProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class FoodScreenDrawAction(
    private val providers: List<FoodProvider>,
    private val dishes: List<DishChoice>,
    private val repo: CampusRepository,
    private val scope: CoroutineScope,
    private val drawing: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val drawn: MutableSet<String>,
    private val selectedId: MutableState<String?>,
    private val chosenProvider: MutableState<String?>,
    private val choosingProvider: MutableState<Boolean>,
    private val rollingName: MutableState<String>,
    private val drawJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        foodScreenDraw(providers, dishes, repo, scope, drawing, mode, drawn, selectedId, chosenProvider, choosingProvider, rollingName, drawJob)
    }
}
