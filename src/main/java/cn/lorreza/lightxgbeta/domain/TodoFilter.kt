/*
 * Each filter carries the label string used for display.
 */
package cn.lorreza.lightxgbeta.domain

/** 待办页的筛选维度。 */
enum class TodoFilter(val label: String) {
    ALL("全部"),
    EXAM("只看考试"),
    WORK("只看作业"),
    EXPIRED("过期"),
}
