package cn.lorreza.lightxgbeta.data

import android.app.NotificationManager
import android.widget.Toast
import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CampusRepository(
    private val scope: CoroutineScope,
) {
    private var electricGeneration = 0L
    private var weatherGeneration = 0L
    private val preferencesLock = Mutex()
    private val electricCommitLock = Any()
    private val weatherCommitLock = Any()

    fun tell(message: String) {
        // Blank messages are dropped without a toast.
        if (message.isBlank()) return
        scope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun update(
        transform: (Preferences) -> Preferences,
        done: (() -> Unit)?,
    ): Job =
        scope.launch {
            try {
                // Serialises updates so each transform starts from the last committed preferences.
                preferencesLock.withLock {
                    val previous = preferences
                    val transformed = transform(preferences)
                    // Weather app icon needs dynamic icon and a non-blank map key; developer mode
                    // stays off unless the environment check and school readiness both pass.
                    val normalized = transformed.copy(
                        weatherAppIcon = transformed.weatherAppIcon &&
                            transformed.dynamicAppIcon &&
                            transformed.amapKey.isNotBlank(),
                        developerMode = transformed.developerMode &&
                            developerEnvironmentSafe &&
                            DeveloperPolicy.schoolReady(transformed),
                        developerWatermarkSuppressedFor = if (
                            previous.developerMode &&
                                transformed.developerMode &&
                                DeveloperPolicy.admin(transformed, learning.account)
                        ) {
                            // Suppression survives only if developer mode was already on before
                            // this update and the account is admin; switching developer mode on in
                            // this same update clears it.
                            transformed.developerWatermarkSuppressedFor
                        } else {
                            ""
                        },
                    ).let { developerPreferences ->
                        // Without developer mode, custom gesture actions and error copying are reset.
                        when {
                            !developerPreferences.developerMode ->
                                developerPreferences.copy(
                                    singleAction = developerPreferences.singleAction.takeUnless {
                                        it.startsWith("custom:")
                                    } ?: "attendance",
                                    doubleAction = developerPreferences.doubleAction.takeUnless {
                                        it.startsWith("custom:")
                                    } ?: "study",
                                    longAction = developerPreferences.longAction.takeUnless {
                                        it.startsWith("custom:")
                                    } ?: "ai",
                                    autoCopyErrors = false,
                                    copyDetailedErrors = false,
                                )
                            // Detailed copying depends on automatic copying being on.
                            !developerPreferences.autoCopyErrors ->
                                developerPreferences.copy(copyDetailedErrors = false)
                            else -> developerPreferences
                        }
                    }
                    // Persisting comes before any in-memory change, so a failed write leaves
                    // preferences and cached data exactly as they were.
                    withContext(Dispatchers.IO) { persistPreferences(this@CampusRepository, normalized) }
                    if (previous.dorm != normalized.dorm) {
                        synchronized(electricCommitLock) {
                            // Bumping the generation under the same lock as the clear lets an
                            // electricity result carrying an older generation be recognised as
                            // stale.
                            electricGeneration += 1
                            electricity = null; electricityError = ""
                            electricityHistory = null
                            electricityHistoryError = ""
                            context.getSystemService(NotificationManager::class.java).cancel(102)
                        }
                    }
                    if (previous.cityCode != normalized.cityCode || previous.amapKey != normalized.amapKey) {
                        synchronized(weatherCommitLock) {
                            weatherGeneration += 1
                            weather = null
                            weatherError = ""
                        }
                    }
                    val identityChanged = previous.activeAccount != normalized.activeAccount ||
                        previous.semester != normalized.semester || previous.semesterConfirmed != normalized.semesterConfirmed ||
                        previous.schoolTerms != normalized.schoolTerms
                    // canSync of the active account; null when that account is absent from the
                    // list.
                    val accessChanged = previous.let { before -> before.accounts.find { it.id == before.activeAccount }?.canSync } !=
                        normalized.let { after -> after.accounts.find { it.id == after.activeAccount }?.canSync }
                    if (identityChanged || accessChanged) {
                        // True only for account, semester or term changes; a change to
                        // semesterConfirmed or canSync alone passes false.
                        learning.invalidateContext(
                            previous.activeAccount != normalized.activeAccount ||
                                previous.semester != normalized.semester ||
                                previous.schoolTerms != normalized.schoolTerms,
                        )
                    }
                    preferences = normalized
                    RequestDiagnostics.configure(
                        normalized.developerMode && normalized.autoCopyErrors,
                        normalized.copyDetailedErrors,
                    )
                    if (
                        previous.activeAccount != normalized.activeAccount ||
                        previous.deepSeekKey != normalized.deepSeekKey ||
                        previous.aiModel != normalized.aiModel
                    ) {
                        stopAi()
                    }
                    if (
                        previous.dorm != normalized.dorm ||
                        previous.theme != normalized.theme ||
                        previous.lightTextTone != normalized.lightTextTone ||
                        previous.darkTextTone != normalized.darkTextTone
                    ) {
                        updateWidgets()
                    }
                }
                // Runs only after a successful commit, outside the lock.
                done?.invoke()
            } catch (e: Exception) {
                // Reached when persisting fails; the previous preferences are kept and done is not
                // called.
                tell("\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u914d\u7f6e\u5df2\u4fdd\u7559\u3002\u8bf7\u68c0\u67e5\u8bbe\u5907\u5b58\u50a8\u6216\u52a0\u5bc6\u5bc6\u94a5\u3002")
            }
        }

    fun update(transform: (Preferences) -> Preferences): Job = update(transform, null)

    fun used(id: String): Job =
        update { current ->
            current.copy(usage = current.usage + (id to ((current.usage[id] ?: 0) + 1)))
        }

    fun pin(id: String): Job =
        update { current ->
            current.copy(
                pins =
                    if (id in current.pins) {
                        current.pins - id
                    } else {
                        (current.pins + id).takeLast(3)
                    },
            )
        }

    fun selectDorm(dorm: Dorm): Job {
        return update { it.copy(dorm = dorm) }
    }
}
