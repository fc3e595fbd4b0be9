/*
 * Pairs one food dish with a list of its food providers.
 */
package cn.lorreza.lightxgbeta.domain

data class DishChoice(
    val dish: FoodDish,
    val providers: List<FoodProvider>,
)
