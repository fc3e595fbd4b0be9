/*
 * Each sort option carries the label string used for display.
 */
package cn.lorreza.lightxgbeta.domain

/** 待办页的排序维度。 */
enum class TodoSort(val label: String) {
    DEADLINE("到期时间"),
    PUBLISHED("发布时间"),
}
