/*
 * Selection tested by FoodChoice; budget 0–2 picks a price band.
 */
package cn.lorreza.lightxgbeta.domain

data class FoodFilters(val locations: Set<String>, val types: Set<String>, val meal: String,
    val budget: Int, val taste: String, val hygiene: FoodTagRule, val chain: FoodTagRule)
