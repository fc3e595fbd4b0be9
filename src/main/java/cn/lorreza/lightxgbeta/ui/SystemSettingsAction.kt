package cn.lorreza.lightxgbeta.ui

import android.content.Context
import android.content.Intent

import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * Returns a callback taking an intent; system runs once per call with that intent.
 */
private fun systemSettingsAction(context: Context, campus: CampusRepository) = { intent: Intent -> system(context, campus, intent) }
