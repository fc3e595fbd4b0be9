/*
 * Encodes the preferences to JSON and writes them to the store as "preferences".
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Preferences

internal fun CampusRepository.writePreferences(next: Preferences) {
    store().write("preferences", json = PreferencesJson.encode(next))
}
