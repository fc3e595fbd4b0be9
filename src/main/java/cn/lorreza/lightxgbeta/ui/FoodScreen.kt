/*
 * Lets the user narrow a food menu by meal, place, budget and taste, then randomly draws either a
 * shop or a dish from what matches. FoodScreen loads the provider list on the IO dispatcher, and
 * reloads it each time the retry counter changes. On every recomposition it rebuilds the filter
 * and derives the matching shops and dishes. It then hands these, with its state holders, to
 * foodScreenDraw, which rolls names in a coroutine and writes the final pick into selectedId. Each
 * filter or mode change calls the local reset, which cancels a running draw, clears the pick and
 * starts an empty exclusion set.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.DishChoice
import cn.lorreza.lightxgbeta.domain.FoodChoice
import cn.lorreza.lightxgbeta.domain.FoodFilters
import cn.lorreza.lightxgbeta.domain.FoodProvider
import cn.lorreza.lightxgbeta.domain.FoodTagRule
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each id is what the meal state holds and what is handed to FoodFilters and to ProviderCard's
 * price lookup; the second value is only the chip label.
 */
private val meals = listOf("breakfast" to "早餐", "lunch" to "午餐", "dinner" to "晚餐")
/**
 * Budget ids are passed unchanged to FoodFilters; -1 is the starting value and the one the
 * clear-filters button restores.
 */
private val budgets = listOf(-1 to "不限预算", 0 to "10元以内", 1 to "10—20元", 2 to "20元以上")

// Rolls through the candidates that are not excluded (shops, or dishes in "dish" mode) and settles
// on a random one.
internal fun foodScreenDraw(
    providers: List<FoodProvider>,
    dishes: List<DishChoice>,
    repo: CampusRepository,
    scope: CoroutineScope,
    drawing: MutableState<Boolean>,
    mode: MutableState<String>,
    drawn: MutableSet<String>,
    selectedId: MutableState<String?>,
    chosenProvider: MutableState<String?>,
    choosingProvider: MutableState<Boolean>,
    rollingName: MutableState<String>,
    drawJob: MutableState<Job?>,
) {
    // A tap that lands before recomposition disables the buttons is ignored here, so at most one
    // rolling job is started by this function at a time.
    if (drawing.value) return
    // Both modes are reduced to (id, name) pairs so the same rolling code serves them; only the
    // exact mode "dish" uses dishes, any other value uses providers.
    val candidates = if (mode.value == "dish") dishes.map { it.dish.id to it.dish.name } else providers.map { it.id to it.name }
    // Ids added by the exclude buttons are skipped; for example 3 candidates with 1 excluded leave
    // 2 to roll through.
    val open = candidates.filter { it.first !in drawn }
    // Two cases are told apart: nothing matched the filters at all, or everything that matched has
    // been excluded.
    if (open.isEmpty()) {
        repo.tell(if (candidates.isEmpty()) "没有符合条件的选项，试试放宽筛选" else "已全部排除，请清除筛选后再抽")
        return
    }
    // Clearing chosenProvider and closing the provider list keeps a shop picked for an earlier
    // dish from showing under the new one.
    drawing.value = true
    chosenProvider.value = null
    choosingProvider.value = false
    // The job is kept so reset can cancel a draw still in progress.
    drawJob.value = scope.launch {
        try {
            // The delay grows by 12 ms per step, from 50 ms up to 182 ms, so the 12 rolled names
            // slow down and take about 1.39 s in total (12 × 50 + 12 × 66 ms).
            repeat(12) { step ->
                rollingName.value = open.random().second
                delay(50L + step * 12L)
            }
            // The result is drawn separately from the last rolled name; both the id and the shown
            // name are then set to it.
            val pick = open.random()
            selectedId.value = pick.first
            rollingName.value = pick.second
        } finally {
            // Runs on cancellation too, so a draw cancelled by reset still re-enables the draw
            // button.
            drawing.value = false
        }
    }
}

// 吃什么: filter by meal, place, budget and taste, then draw a shop or a dish.
@Composable
fun FoodScreen(repository: CampusRepository, back: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val all = remember { mutableStateOf<List<FoodProvider>?>(null) }
    val error = remember { mutableStateOf("") }
    val retry = remember { mutableIntStateOf(0) }
    // Keyed on the retry counter: the retry button increments it, which restarts the load;
    // clearing the error first lets the progress bar show again while all is still null.
    LaunchedEffect(retry.intValue) {
        error.value = ""
        // Any exception from loading is reduced to one fixed error message; its cause is not kept.
        runCatching { withContext(Dispatchers.IO) { FoodScreenLoad(context)(this) } }
            .onSuccess { all.value = it }
            .onFailure { error.value = "菜单读取失败" }
    }
    // The default meal is derived once from the current time and then kept across recompositions.
    val meal = remember { mutableStateOf(FoodChoice.defaultMeal(LocalTime.now())) }
    // An empty set means no location restriction, which is what the "不限位置" chip shows as selected.
    val locations = remember { mutableStateOf(setOf<String>()) }
    val budget = remember { mutableIntStateOf(-1) }
    val taste = remember { mutableStateOf("any") }
    val mode = remember { mutableStateOf("provider") }
    val drawing = remember { mutableStateOf(false) }
    // The exclude buttons add to this set in place, which Compose does not observe; the draw that
    // follows changes observed state instead. reset replaces the whole set.
    val drawn = remember { mutableStateOf(mutableSetOf<String>()) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val chosenProvider = remember { mutableStateOf<String?>(null) }
    val choosingProvider = remember { mutableStateOf(false) }
    val rollingName = remember { mutableStateOf("") }
    val drawJob = remember { mutableStateOf<Job?>(null) }
    val s = ComposableSingletonsFoodScreen
    PageFrame("吃什么", back, "按口味与预算，随机抽店或抽菜") {
        // A load error takes precedence and ends the frame before any filter UI is built.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error)
            TextButton({ retry.intValue++ }, content = s.retryLabel)
            return@PageFrame
        }
        // A null list means the load has not finished yet, so only a progress bar is shown.
        val providers = all.value ?: run { LinearProgressIndicator(Modifier.fillMaxWidth()); return@PageFrame }
        // The filter is rebuilt from the current state on each recomposition; the second set is
        // always empty and both tag rules are always ANY here.
        val filter = FoodFilters(locations.value, emptySet(), meal.value, budget.intValue, taste.value, FoodTagRule.ANY, FoodTagRule.ANY)
        val matching = FoodChoice.providers(providers, filter)
        // Dishes are derived from the providers that already passed the filter, not from the whole
        // list.
        val dishes = FoodChoice.dishes(matching, filter)
        // Every filter, mode and confirm action calls this, so a pick or exclusion made under one
        // candidate list never applies to another.
        fun reset() { drawJob.value?.cancel(); selectedId.value = null; drawn.value = mutableSetOf() }
        GlassCard(Modifier.fillMaxWidth()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                meals.forEach { (id, label) -> FilterChip(meal.value == id, { meal.value = id; reset() }, { Text(label) }) }
                listOf("provider" to "抽商家", "dish" to "抽菜品").forEach { (id, label) -> FilterChip(mode.value == id, { mode.value = id; reset() }, { Text(label) }) }
            }
            s.providerLocationLabel()
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(locations.value.isEmpty(), { locations.value = emptySet(); reset() }, { Text("不限位置") })
                // Location chips come from all loaded providers, not only the matching ones, and
                // distinct keeps them in first-seen order.
                providers.flatMap { it.locations }.distinct().forEach { place ->
                    FilterChip(place in locations.value, {
                        // Tapping toggles one place; for example {A} becomes {A, B} when B is
                        // tapped, and then {B} when A is tapped again.
                        locations.value = if (place in locations.value) locations.value - place else locations.value + place
                        reset()
                    }, { Text(place) })
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                budgets.forEach { (id, label) -> FilterChip(budget.intValue == id, { budget.intValue = id; reset() }, { Text(label) }) }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("any") + providers.flatMap { it.tastes }.distinct().sorted()).forEach { value ->
                    FilterChip(taste.value == value, { taste.value = value; reset() }, { Text(if (value == "any") "不限口味" else value) })
                }
            }
            // Clearing resets location, budget and taste; meal and mode are left as they are.
            TextButton({
                locations.value = emptySet(); budget.intValue = -1; taste.value = "any"; reset()
            }, content = s.clearFiltersLabel)
            // Both counts follow the current filter, so they change as chips are toggled.
            Text("符合条件：${matching.size} 家商家 · ${dishes.size} 道菜", style = MaterialTheme.typography.labelSmall)
        }
        GlassCard(Modifier.fillMaxWidth().height(120.dp)) {
            // Content is keyed on the rolling name, so each new name animates in; a blank name
            // shows the start prompt.
            AnimatedContent(rollingName.value.ifBlank { "点击下方开始抽选" }, Modifier.fillMaxWidth().height(88.dp), label = "food", content = s.rollingNameTitle)
        }
        // The set is read from drawn.value at click time, so the draw always sees the exclusions
        // made since the last reset.
        Button(
            { foodScreenDraw(matching, dishes, repository, scope, drawing, mode, drawn.value, selectedId, chosenProvider, choosingProvider, rollingName, drawJob) },
            Modifier.fillMaxWidth(),
            enabled = !drawing.value,
        ) { Text(if (selectedId.value == null) "开始抽选" else "再抽一次") }
        val id = selectedId.value
        // The result is hidden while names are still rolling and only appears once the draw has
        // settled.
        if (id != null && !drawing.value) {
            if (mode.value == "provider") {
                // The shop is looked up among the current matches; an id that no longer matches
                // simply shows no card.
                matching.firstOrNull { it.id == id }?.let { provider -> ProviderCard(provider, meal.value) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // rollingName equals the picked name once the draw has finished, so it names
                    // the chosen shop before reset clears the pick.
                    Button({ repository.tell("就吃${rollingName.value}"); reset() }, content = s.eatHereLabel)
                    OutlinedButton({ foodScreenDraw(matching, dishes, repository, scope, drawing, mode, drawn.value, selectedId, chosenProvider, choosingProvider, rollingName, drawJob) }, content = s.anotherShopLabel)
                    TextButton({
                        // Excluding adds the current pick and immediately draws again from what is
                        // left; another-shop redraws without excluding.
                        drawn.value.add(id)
                        foodScreenDraw(matching, dishes, repository, scope, drawing, mode, drawn.value, selectedId, chosenProvider, choosingProvider, rollingName, drawJob)
                    }, content = s.excludeForNowLabel)
                }
            } else dishes.firstOrNull { it.dish.id == id }?.let { choice ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(choice.dish.name, fontWeight = FontWeight.SemiBold)
                    Text("${choice.providers.size} 家商家有这道菜", style = MaterialTheme.typography.bodySmall)
                    // A chosen provider is shown only if it is one of this dish's providers.
                    chosenProvider.value?.let { pid -> choice.providers.firstOrNull { it.id == pid }?.let { Text("已选：${it.name}") } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ choosingProvider.value = true }, content = s.chooseProviderLabel)
                    OutlinedButton({ choosingProvider.value = false; reset() }, content = s.chooseLaterLabel)
                    TextButton({
                        drawn.value.add(id)
                        foodScreenDraw(matching, dishes, repository, scope, drawing, mode, drawn.value, selectedId, chosenProvider, choosingProvider, rollingName, drawJob)
                    }, content = s.excludeForNowLabel)
                }
                // Tapping a provider card stores its id; the next draw clears it again.
                if (choosingProvider.value) {
                    choice.providers.forEach { provider ->
                        GlassCard(Modifier.fillMaxWidth(), { chosenProvider.value = provider.id }) { ProviderCard(provider, meal.value) }
                    }
                    TextButton({ choosingProvider.value = false }, content = s.doneLabel)
                }
            }
        }
    }
}

/**
 * Shows the price for the given meal rounded to whole units (12.6 becomes 13), or an unknown-price
 * text; a score adds one decimal and the rating count, and a missing score adds nothing.
 */
@Composable
private fun ProviderCard(provider: FoodProvider, meal: String) {
    Text(provider.name, fontWeight = FontWeight.SemiBold)
    Text(provider.locations.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    Text(
        (provider.priceFor(meal)?.let { "人均约 %.0f 元".format(it) } ?: "价格未知") +
            (provider.score?.let { " · 评分 %.1f（${provider.ratingCount}）".format(it) } ?: ""),
        style = MaterialTheme.typography.labelSmall,
    )
}
