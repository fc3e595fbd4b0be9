/*
 * Missing status is kept apart from both open and done.
 */
package cn.lorreza.lightxgbeta.domain

/** 待办的完成状态；未知时不按已完成或未完成显示。 */
enum class TodoCompletion {
    OPEN,
    DONE,
    UNKNOWN,
}
