/*
 * Builds a parameterless lambda that captures all three arguments, so requestNotifications runs
 * only when that lambda is invoked.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher

import cn.lorreza.lightxgbeta.data.CampusRepository

private fun notificationRequestAction(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, campus: CampusRepository) = { requestNotifications(context, launcher, campus) }
