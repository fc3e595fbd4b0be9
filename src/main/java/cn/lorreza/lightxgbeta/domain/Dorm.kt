/*
 * Identifies a dorm by a customer ID, paired with a text label.
 */
package cn.lorreza.lightxgbeta.domain

data class Dorm(
    val customerId: String,
    val label: String,
)
