/*
 * Describes a dish with the meal and taste sets that FoodChoice.menu filters on.
 */
package cn.lorreza.lightxgbeta.domain

data class FoodDish(val id: String, val name: String, val type: String,
    val meals: Set<String>, val tastes: Set<String>, val breakfastInferred: Boolean)
