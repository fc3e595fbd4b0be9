package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.WeatherReminders
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class CampusRepository(
    private val scope: CoroutineScope,
    private val learning: LearningRepository
) {

    private val refreshLock = Mutex()
    private val electricCommitLock = Any()
    private val weatherCommitLock = Any()
    private var electricGeneration = 0L
    private var weatherGeneration = 0L

    suspend fun refresh(
        includeWeather: Boolean = true,
        includeSchool: Boolean = true,
        includeElectricity: Boolean = true,
        includeLearning: Boolean = includeSchool
    ): Boolean {
        // A refresh already running makes this call return false at once instead of waiting, so
        // false means either "busy" or "nothing succeeded".
        if (!refreshLock.tryLock()) return false
        setRefreshing(true)
        try {
            // Preferences are snapshotted so each result can be checked against the dorm, city and
            // key it was actually fetched for.
            val requestedPreferences = preferences
            val failures = mutableListOf<String>()
            var successes = 0
            // Local copies shadow the fields; each result is kept only if the field still equals
            // this capture when the result lands.
            val electricGeneration = electricGeneration
            val weatherGeneration = weatherGeneration
            if (includeSchool) {
                if (syncSchoolCourses(announce = false)) successes += 1 else failures += schoolError
            }
            // With no learning account this step counts as neither success nor failure.
            if (includeLearning && learning.account != null) {
                if (learning.refresh()) successes += 1
                else failures += learning.pauseReason.ifBlank { learning.error.ifBlank { "学习通稍后重试" } }
            }
            if (includeElectricity) {
                try {
                    if (requestedPreferences.dorm == null) {
                        setElectricityError("未设置寝室信息")
                        failures += electricityError
                    } else {
                        val latest = withContext(Dispatchers.IO) {
                            ElectricityApi.get(requestedPreferences.dorm, requestedPreferences.cookieHeader)
                        }
                        // Results for a dorm or generation that has since changed are dropped.
                        if (preferences.dorm == requestedPreferences.dorm && electricGeneration == this@CampusRepository.electricGeneration) {
                            withContext(Dispatchers.IO) {
                                // The generation is checked again under the lock so an outdated
                                // refresh cannot overwrite a cache written by a newer one.
                                synchronized(electricCommitLock) {
                                    // Write the cache only while this refresh still holds the newest generation.
                                    if (electricGeneration == this@CampusRepository.electricGeneration) {
                                        store().write("electricity", dormScope(requestedPreferences.dorm), ElectricityApi.encode(latest))
                                    }
                                }
                            }
                            // Checked once more after the cache write, because preferences may
                            // have changed while it ran; then the cache is updated but the visible
                            // state is not.
                            if (preferences.dorm == requestedPreferences.dorm && electricGeneration == this@CampusRepository.electricGeneration) {
                                setElectricity(latest)
                                setElectricityError("")
                                successes += 1
                                updateWidgets()
                                MandatoryUpdates.businessDataSucceeded()
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Only CampusApiException messages are shown as they are; any other exception
                    // is reported as a parse failure.
                    setElectricityError((error as? CampusApiException)?.message ?: "电费数据解析失败")
                    failures += electricityError
                }
            }
            if (includeWeather) {
                if (requestedPreferences.amapKey.isBlank()) {
                    setWeatherError("未设置天气 Key")
                    failures += weatherError
                } else {
                    try {
                        val latest = withContext(Dispatchers.IO) {
                            WeatherApi.get(requestedPreferences.cityCode, requestedPreferences.amapKey)
                        }
                        if (preferences.cityCode == requestedPreferences.cityCode &&
                            preferences.amapKey == requestedPreferences.amapKey &&
                            weatherGeneration == this@CampusRepository.weatherGeneration
                        ) {
                            var snapshot = latest
                            withContext(Dispatchers.IO) {
                                synchronized(weatherCommitLock) {
                                    if (weatherGeneration == this@CampusRepository.weatherGeneration) {
                                        // An unreadable or missing cache counts as no history
                                        // instead of failing the refresh.
                                        val cached = runCatching {
                                            store().read("weather", weatherScope(requestedPreferences))?.let(WeatherApi::decode)
                                        }.getOrNull()
                                        // Rain reminder history from the cached snapshot is
                                        // carried into the new one, judged against today's date.
                                        snapshot = latest.copy(
                                            rainReminders = WeatherReminders.retainHistory(cached, latest, LocalDate.now())
                                        )
                                        store().write("weather", weatherScope(requestedPreferences), WeatherApi.encode(snapshot))
                                    }
                                }
                            }
                            if (preferences.cityCode == requestedPreferences.cityCode &&
                                preferences.amapKey == requestedPreferences.amapKey &&
                                weatherGeneration == this@CampusRepository.weatherGeneration
                            ) {
                                setWeather(snapshot)
                                setWeatherError("")
                                successes += 1
                                MandatoryUpdates.businessDataSucceeded()
                            }
                        }
                    } catch (error: Exception) {
                        setWeatherError((error as? CampusApiException)?.message ?: "天气数据解析失败")
                        failures += weatherError
                    }
                }
            }
            // A step dropped as outdated adds nothing to either count, so a refresh with only such
            // steps reports "更新失败：" with an empty reason list.
            val message = when {
                successes > 0 && failures.isEmpty() -> "更新数据成功"
                successes > 0 -> "部分更新成功：${failures.joinToString("；")}"
                else -> "更新失败：${failures.joinToString("；")}"
            }
            tell(message)
            return successes > 0
        } finally {
            setRefreshing(false)
            refreshLock.unlock()
        }
    }
}
