/*
 * Sets writing back to false only while committed.element is still false.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

private fun saveFinally(committed: Ref.BooleanRef, writing: MutableState<Boolean>) { if (!committed.element) writing.value = false }
