/*
 * Immutable value holding one account's credentials, its to-do filter and sort choices, and its
 * verification state.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.TodoFilter
import cn.lorreza.lightxgbeta.domain.TodoSort
import java.util.UUID

/**
 * Omitting id generates a new random UUID; copy() keeps the existing one.
 */
data class LearningAccount(
    val id: String = UUID.randomUUID().toString(),
    val username: String,
    val password: String,
    val deferUntil: Long = 0L,
    val filter: TodoFilter = TodoFilter.ALL,
    val sort: TodoSort = TodoSort.DEADLINE,
    val verificationNeeded: Boolean = false,
    val cooldownUntil: Long = 0L,
    val identity: String = "",
    val lastVerifiedAt: Long = 0L
)
