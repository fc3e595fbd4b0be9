/*
 * Holds a learning key with an optional sync context and reason.
 */
package cn.lorreza.lightxgbeta.data

data class LearningAccess(
    val key: String,
    val context: LearningSyncContext? = null,
    val reason: String = ""
)
