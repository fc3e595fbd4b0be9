/*
 * Each kind carries the label string used for display.
 */
package cn.lorreza.lightxgbeta.domain

/** 待办的类别：作业或考试。 */
enum class TodoKind(val label: String) {
    WORK("作业"),
    EXAM("考试"),
}
