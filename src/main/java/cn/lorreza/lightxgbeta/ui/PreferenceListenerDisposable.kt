/*
 * Lets a Compose DisposableEffect undo a preference listener registration when it leaves
 * composition or its keys change.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

private class PreferenceListenerDisposable(private val preferences: SharedPreferences, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult { override fun dispose() = preferences.unregisterOnSharedPreferenceChangeListener(listener) }
