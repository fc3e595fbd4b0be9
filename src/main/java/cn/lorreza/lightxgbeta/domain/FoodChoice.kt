/*
 * Filters and ranks food providers and their dishes against a FoodFilters selection. providers
 * applies meal, location, tag, budget and menu checks, then sorts with providerOrder. dishes takes
 * those providers, expands each one to its matching menu, and merges the same dish id across
 * providers. defaultMeal maps a time of day to a meal key.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.LocalTime

object FoodChoice {
    val providerOrder: Comparator<FoodProvider> =
        compareByDescending<FoodProvider> { it.score ?: -1.0 }.thenByDescending { it.ratingCount }.thenBy { it.name }

    /**
     * 05:00–10:29 gives breakfast and 10:30–15:59 gives lunch. All other times, including night,
     * give dinner.
     */
    fun defaultMeal(time: LocalTime) = when {
        time >= LocalTime.of(5, 0) && time < LocalTime.of(10, 30) -> "breakfast"
        time >= LocalTime.of(10, 30) && time < LocalTime.of(16, 0) -> "lunch"
        else -> "dinner"
    }
    private fun allows(rule: FoodTagRule, tagged: Boolean) = when (rule) {
        FoodTagRule.ANY -> true
        FoodTagRule.ONLY -> tagged
        FoodTagRule.EXCLUDE -> !tagged
    }
    fun menu(provider: FoodProvider, filter: FoodFilters) = provider.dishes.filter {
        filter.meal in it.meals &&
        (filter.types.isEmpty() || it.type in filter.types) &&
        (filter.taste == "any" || filter.taste in it.tastes)
    }
    /**
     * Breakfast needs a provider that is both breakfast and offline. Budget 0 means ≤10, 1 means
     * >10 and ≤20, 2 means >20, and any other value accepts all. A set budget rejects a provider
     * with no price. A provider without dishes is matched on its own types and tastes instead.
     */
    fun providers(all: List<FoodProvider>, filter: FoodFilters) = all.filter { provider ->
        val price = provider.priceFor(filter.meal)
        (filter.meal != "breakfast" || provider.breakfast && provider.offline) &&
        (filter.locations.isEmpty() || provider.locations.any(filter.locations::contains)) &&
        allows(filter.hygiene, "不卫生" in provider.tags) && allows(filter.chain, "连锁" in provider.tags) &&
        when (filter.budget) { 0 -> price != null && price <= 10; 1 -> price != null && price > 10 && price <= 20; 2 -> price != null && price > 20; else -> true } &&
        (if (provider.dishes.isNotEmpty()) menu(provider, filter).isNotEmpty() else
            (filter.types.isEmpty() || provider.types.any(filter.types::contains)) &&
            (filter.taste == "any" || filter.taste in provider.tastes))
    }.sortedWith(providerOrder)
    /**
     * Each group keeps its first dish instance, and its providers are deduplicated by id.
     */
    fun dishes(providers: List<FoodProvider>, filter: FoodFilters) = providers
        .flatMap { provider -> menu(provider, filter).map { it to provider } }
        .groupBy { it.first.id }
        .map { (_, values) -> DishChoice(values.first().first, values.map { it.second }.distinctBy { it.id }.sortedWith(
            providerOrder
        )) }
        .sortedBy { it.dish.name }
}
