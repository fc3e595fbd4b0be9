/*
 * Three tag-filter modes: any, only and exclude.
 */
package cn.lorreza.lightxgbeta.domain

enum class FoodTagRule { ANY, ONLY, EXCLUDE }
