package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.content.Intent

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Returns a callback taking an intent; openSystemSettings runs once per call with that intent.
 */
private fun systemSettingsAction(context: Context, campus: CampusRepository) = { intent: Intent -> openSystemSettings(context, campus, intent) }
