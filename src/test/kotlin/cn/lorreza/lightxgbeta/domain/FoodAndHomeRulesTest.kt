/*
 * Tests the food chooser's filters and ordering and the grouping of home modules into rows.
 * provider builds a FoodProvider from positional arguments in which every provider has type 快餐 and
 * taste 辣, so only the arguments given vary between cases. filter builds FoodFilters with lunch,
 * budget -1, taste any and both tag rules at ANY unless a case overrides them.
 * FoodChoice.providers and FoodChoice.dishes both run those filters, while homeModuleRows is
 * checked on its own.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class FoodAndHomeRulesTest {
    private fun provider(id: String, price: Double?, tags: Set<String> = emptySet(), breakfast: Boolean = false,
        locations: List<String> = listOf("一食堂"), ratings: List<Double?> = emptyList(), dishes: List<FoodDish> = emptyList(),
        breakfastPrice: Double? = null) =
        FoodProvider(id, id, locations, setOf("快餐"), ratings, price, breakfastPrice, setOf("辣"), tags, breakfast, dishes)

    /**
     * The first FoodFilters argument is always an empty set here, so that filter is never
     * exercised.
     */
    private fun filter(meal: String = "lunch", budget: Int = -1, taste: String = "any", hygiene: FoodTagRule = FoodTagRule.ANY,
        chain: FoodTagRule = FoodTagRule.ANY, types: Set<String> = emptySet()) =
        FoodFilters(emptySet(), types, meal, budget, taste, hygiene, chain)

    @Test
    fun budgetBandsAndTagRulesSelectProviders() {
        // Prices 10.0 and 10.5 sit either side of the first budget band boundary.
        val cheap = provider("cheap", 10.0)
        val mid = provider("mid", 10.5, tags = setOf("连锁"))
        val dear = provider("dear", 25.0, tags = setOf("不卫生"))
        val unpriced = provider("unpriced", null)
        val all = listOf(cheap, mid, dear, unpriced)
        // Budget 0 keeps only 10.0 and budget 1 only 10.5; the unpriced provider falls in no band.
        assertEquals(listOf("cheap"), FoodChoice.providers(all, filter(budget = 0)).map { it.id })
        assertEquals(listOf("mid"), FoodChoice.providers(all, filter(budget = 1)).map { it.id })
        assertEquals(listOf("dear"), FoodChoice.providers(all, filter(budget = 2)).map { it.id })
        // ONLY keeps providers carrying the hygiene tag, and EXCLUDE drops them, the unpriced
        // provider included.
        assertEquals(listOf("dear"), FoodChoice.providers(all, filter(hygiene = FoodTagRule.ONLY)).map { it.id })
        assertEquals(setOf("cheap", "mid", "unpriced"), FoodChoice.providers(all, filter(hygiene = FoodTagRule.EXCLUDE)).map { it.id }.toSet())
        // The chain rule works the same way on the 连锁 tag, dropping only mid.
        assertEquals(setOf("cheap", "dear", "unpriced"), FoodChoice.providers(all, filter(chain = FoodTagRule.EXCLUDE)).map { it.id }.toSet())
        // Every provider's taste set is 辣 alone, so asking for 甜 leaves none.
        assertEquals(emptyList<FoodProvider>(), FoodChoice.providers(all, filter(taste = "甜")))
    }

    @Test
    fun breakfastNeedsAnOfflineBreakfastProviderAndUsesItsBreakfastPrice() {
        // Its lunch price of 12.0 is outside band 0, so passing with budget 0 shows the breakfast
        // price of 6.0 is the one checked.
        val canteen = provider("canteen", 12.0, breakfast = true, breakfastPrice = 6.0)
        // It offers breakfast at a low price but is listed only at the delivery location, which
        // breakfast excludes.
        val delivery = provider("delivery", 8.0, breakfast = true, locations = listOf("推荐外卖商户"))
        val noBreakfast = provider("lunchOnly", 8.0)
        assertEquals(listOf("canteen"), FoodChoice.providers(listOf(canteen, delivery, noBreakfast), filter("breakfast", budget = 0)).map { it.id })
        // Breakfast lasts until 10:29, lunch starts at 10:30, and an early-hours time such as 4:59
        // still counts as dinner.
        assertEquals("breakfast", FoodChoice.defaultMeal(LocalTime.of(10, 29)))
        assertEquals("lunch", FoodChoice.defaultMeal(LocalTime.of(10, 30)))
        assertEquals("dinner", FoodChoice.defaultMeal(LocalTime.of(16, 0)))
        assertEquals("dinner", FoodChoice.defaultMeal(LocalTime.of(4, 59)))
    }

    @Test
    fun providersWithMenusNeedAMatchingDishAndDishesMergeById() {
        val noodles = FoodDish("noodles", "牛肉面", "面食", setOf("lunch"), setOf("辣"), false)
        val porridge = FoodDish("porridge", "白粥", "早点", setOf("breakfast"), setOf("清淡"), false)
        // The null rating sits beside 4.0; either way b's 4.5 ranks b ahead.
        val a = provider("a", 12.0, ratings = listOf(4.0, null), dishes = listOf(noodles, porridge))
        val b = provider("b", 12.0, ratings = listOf(4.5), dishes = listOf(noodles))
        // c's only dish is breakfast-only porridge, so a lunch filter leaves c with no matching
        // dish and drops it.
        val c = provider("c", 12.0, dishes = listOf(porridge))
        // The type filter works on dishes: a and b have noodles in type 面食, c does not, and the
        // higher rating comes first.
        assertEquals(listOf("b", "a"), FoodChoice.providers(listOf(a, b, c), filter(types = setOf("面食"))).map { it.id })
        val dishes = FoodChoice.dishes(listOf(a, b, c), filter())
        // With the default lunch meal only noodles qualifies, and it appears once although two
        // providers list it.
        assertEquals(listOf("noodles"), dishes.map { it.dish.id })
        // The merged dish lists its providers in rating order.
        assertEquals(listOf("b", "a"), dishes.single().providers.map { it.id })
    }

    @Test
    fun homeRowsPairNarrowModulesAndKeepOrderAroundWideOnes() {
        val rows = homeModuleRows(listOf(HomeModule.ATTENDANCE, HomeModule.WEATHER, HomeModule.STUDY, HomeModule.AI, HomeModule.FOOD))
        // Only STUDY and AI share a row; the other modules stand alone, in input order.
        assertEquals(listOf(listOf(HomeModule.ATTENDANCE), listOf(HomeModule.WEATHER), listOf(HomeModule.STUDY, HomeModule.AI), listOf(HomeModule.FOOD)), rows)
        // Empty input gives no rows rather than one empty row.
        assertEquals(emptyList<List<HomeModule>>(), homeModuleRows(emptyList()))
    }
}
