/*
 * Holds one food vendor's listing and derives its rating count, average score, per-meal price and
 * whether it has a physical location.
 */
package cn.lorreza.lightxgbeta.domain

data class FoodProvider(
    val id: String,
    val name: String,
    val locations: List<String>,
    val types: Set<String>,
    val ratings: List<Double?>,
    val price: Double?,
    val breakfastPrice: Double?,
    val tastes: Set<String>,
    val tags: Set<String>,
    val breakfast: Boolean,
    val dishes: List<FoodDish>,
) {
    val ratingCount get() = ratings.count { it != null }
    /**
     * Null when every rating is null; for example, [4.0, null, 5.0] gives 4.5, with ratingCount 2.
     */
    val score get() = ratings.filterNotNull().takeIf { it.isNotEmpty() }?.average()
    fun priceFor(meal: String) = if (meal == "breakfast") breakfastPrice ?: price else price
    val offline get() = locations.any { it != "推荐外卖商户" }
}
