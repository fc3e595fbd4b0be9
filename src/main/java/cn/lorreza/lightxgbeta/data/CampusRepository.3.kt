package cn.lorreza.lightxgbeta.data

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.ChatMessage
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.Electricity
import cn.lorreza.lightxgbeta.domain.ElectricityHistory
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.Weather
import cn.lorreza.lightxgbeta.launcher.AppIconManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampusRepository(
    val context: Application,
    val scope: CoroutineScope,
) {
    private var storage: CampusStorage? = null
    /**
     * A learning-side request to refresh the account launches refreshAccount(null, true) in this
     * scope.
     */
    val learning = LearningRepository(context, scope, { getLearningAccess() }, { updatePreferences(it) }, {
        scope.launch { refreshAccount(null, true) }
    }, { tell(it) })

    var preferences by mutableStateOf(Preferences())
        private set
    var courses by mutableStateOf<List<Course>>(emptyList())
        private set
    var pendingCourses by mutableStateOf<List<Course>>(emptyList())
        private set
    var electricity by mutableStateOf(Electricity())
        private set
    var electricityHistory by mutableStateOf(ElectricityHistory())
        private set
    var electricityHistoryRefreshing by mutableStateOf(false)
        private set
    var electricityHistoryError by mutableStateOf("")
        private set
    var weather by mutableStateOf(Weather())
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var storageError by mutableStateOf("")
        private set
    var loaded by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var aiBusy by mutableStateOf(false)
        private set
    var electricityError by mutableStateOf("")
        private set
    var weatherError by mutableStateOf("")
        private set
    var lastCourseUpdate by mutableStateOf(0L)
        private set
    var schoolRefreshing by mutableStateOf(false)
        private set
    var schoolError by mutableStateOf("")
        private set
    var schoolYears by mutableStateOf<List<String>>(emptyList())
        private set
    var academicRecords by mutableStateOf<Map<String, AcademicSnapshot>>(emptyMap())
        private set
    var academicErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var academicLoading by mutableStateOf<Set<String>>(emptySet())
        private set
    var requestedPage by mutableStateOf("")
    var requestedAccount by mutableStateOf("")
    var requestedLearningAccount by mutableStateOf("")
    /**
     * Built on first use. The lambdas read preferences and accountGeneration at call time, not at
     * construction.
     */
    private val schoolAccess: SchoolAccess by lazy {
        SchoolAccess(
            { preferences.accounts.find { it.id == preferences.activeAccount } },
            { accountGeneration },
            ::updateActiveSchoolAccount,
            ::updatePreferences,
            ::updateSchoolAccount,
            ::syncAppIcon,
            ::tell,
            ::setSchoolLoginBusy,
        )
    }
    var loginBusy by mutableStateOf(false)
        private set
    private var loginRequests = 0
    var initializing by mutableStateOf(false)
        private set
    var managingAccounts by mutableStateOf(false)
        private set
    var accountOperationStatus by mutableStateOf("")
        private set
    var pendingLearningCleanup by mutableStateOf(false)
        private set
    var schoolCachesLoading by mutableStateOf(false)
        private set
    var dataCleanupRevision by mutableStateOf(0)
        private set
    var clearingTemporaryCache by mutableStateOf(false)
        private set
    var resumeTick by mutableStateOf(0)
    var appLaunchTick by mutableStateOf(0)
    var developerEnvironmentSafe by mutableStateOf(true)
        private set
    var developerChecking by mutableStateOf(false)
        private set
    /**
     * Needs both a safe device and a school account that DeveloperPolicy considers ready.
     */
    val canUseDeveloperMode: Boolean get() = developerEnvironmentSafe && DeveloperPolicy.schoolReady(preferences)
    val canDisableDeveloperWatermark: Boolean
        get() = canUseDeveloperMode && DeveloperPolicy.admin(preferences, learning.account)
    /**
     * The watermark is hidden only when the user may disable it and the stored suppression matches
     * the current binding. A new binding shows it again.
     */
    val developerWatermarkVisible: Boolean
        get() = preferences.developerMode &&
            (!canDisableDeveloperWatermark ||
                preferences.developerWatermarkSuppressedFor != DeveloperPolicy.binding(preferences, learning.account))
    private var accountGeneration = 0L

    fun syncAppIcon() {
        // Yields null, meaning no icon change, until data is loaded and storage reported no error.
        AppIconManager.request(
            variant = { if (loaded && storageError.isBlank()) AppIconManager.variant(context, preferences, weather) else null },
            failed = { tell("桌面图标暂时无法切换，请稍后重试") },
        )
    }

    fun refreshDeveloperEnvironment(): Job = scope.launch {
        val safe = withContext(Dispatchers.IO) { DeveloperTools.environmentSafe() }
        developerEnvironmentSafe = safe
    }

    fun setDeveloperMode(enabled: Boolean): Job = scope.launch {
        when {
            // Both toggles refuse to act while account state is initializing, so neither works
            // from half-synced preferences.
            initializing -> tell("正在同步账户状态，请稍后再切换开发者模式")
            enabled -> {
                developerChecking = true
                try {
                    // The environment is checked again on every enable rather than trusting the
                    // cached flag. The result also updates developerEnvironmentSafe.
                    val safe = withContext(Dispatchers.IO) { DeveloperTools.environmentSafe() }
                    developerEnvironmentSafe = safe
                    when {
                        !safe -> tell("设备安全环境不满足开发者模式要求")
                        DeveloperPolicy.schoolReady(preferences) -> updatePreferences {
                            // Enabling clears any earlier suppression, so the watermark starts
                            // visible.
                            it.copy(developerMode = true, developerWatermarkSuppressedFor = "")
                        }
                        else -> tell("请先绑定并同步正方教务账号")
                    }
                } finally {
                    // This runs even if the check throws or the job is cancelled, so
                    // developerChecking cannot stay stuck on.
                    developerChecking = false
                }
            }
            DeveloperPolicy.admin(preferences, learning.account) -> {
                val identity = learning.account?.let { it.userNo().ifBlank { it.mobile } }
                // Only an 11-digit all-numeric identity (userNo, or mobile when userNo is blank)
                // may switch off directly. Any other identity goes through learning verification
                // first.
                if (!identity.isNullOrBlank() &&
                    identity.all(Char::isDigit) &&
                    identity.length == 11 &&
                    canDisableDeveloperWatermark
                ) updatePreferences { old ->
                    old.copy(developerMode = false, developerWatermarkSuppressedFor = "")
                } else learning.verifyDeveloperAccess(onLoadingChanged = { loading -> developerChecking = loading }) { valid ->
                    if (!valid) {
                        // After a failed verification, switching off is refused while the
                        // environment is unsafe, a check is still running, or learning is busy.
                        if (!developerEnvironmentSafe || developerChecking || learning.busy) {
                            tell("请稍后再关闭开发者模式")
                            return@verifyDeveloperAccess
                        }
                        updatePreferences { it.copy(developerMode = false, developerWatermarkSuppressedFor = "") }
                    }
                }
            }
            else -> updatePreferences { it.copy(developerMode = false, developerWatermarkSuppressedFor = "") }
        }
    }

    fun setDeveloperWatermark(enabled: Boolean): Job = scope.launch {
        when {
            initializing -> tell("正在同步账户状态，请稍后再调整开发者水印")
            // Turning the watermark off only records the current binding. Per
            // developerWatermarkVisible, that record takes effect only while
            // canDisableDeveloperWatermark holds.
            !enabled -> updatePreferences {
                it.copy(developerMode = true, developerWatermarkSuppressedFor = DeveloperPolicy.binding(it, learning.account))
            }
            !canDisableDeveloperWatermark -> tell("仅管理员可关闭开发者水印")
            else -> updatePreferences { it.copy(developerMode = true, developerWatermarkSuppressedFor = "") }
        }
    }

    /**
     * Throws IllegalStateException with this message while storage is unset.
     */
    private fun store(): CampusStorage = checkNotNull(storage) { "本地存储暂不可用" }

    // Counts overlapping login requests; stays busy while any of them is still running.
    private fun setSchoolLoginBusy(starting: Boolean) {
        // The clamp keeps an unmatched "finished" call from driving the counter negative, so the
        // next start still turns loginBusy on.
        loginRequests = (loginRequests + if (starting) 1 else -1).coerceAtLeast(0)
        loginBusy = loginRequests > 0
    }

}
