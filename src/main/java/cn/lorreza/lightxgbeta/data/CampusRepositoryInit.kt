/*
 * Sets up repository state at startup in a fixed order: it opens storage, loads or seeds
 * preferences, checks the developer policy, resolves an interrupted account transition, then
 * activates the session and loads caches.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import org.json.JSONObject

internal suspend fun CampusRepository.initialize() {
    val writable = CampusStorage(context)
    storage = writable
    writable.read("preferences")?.let { encoded ->
        preferences = PreferencesJson.decode(encoded)
    } ?: writable.write("preferences", json = PreferencesJson.encode(preferences))
    developerEnvironmentSafe = DeveloperPolicy.environmentSafe()
    val transition = writable.read("jobs", "account-transition")?.let(::JSONObject)
    // A transition left in the prepared phase is deleted. One in the cleanup phase is kept and
    // flagged for learning cleanup.
    if (transition?.optString("phase") == "prepared") {
        writable.delete("jobs", "account-transition")
    }
    pendingLearningCleanup = transition?.optString("phase") == "cleanup"
    activateSession()
    loadCaches()
}
