/*
 * Encodes the given preferences as JSON and writes them to storage under preferences.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Preferences

internal fun CampusRepository.writePreferences(next: Preferences) {
    store().write("preferences", json = PreferencesJson.encode(next))
}
