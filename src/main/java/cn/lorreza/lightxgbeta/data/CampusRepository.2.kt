package cn.lorreza.lightxgbeta.data

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.Preferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex

class CampusRepository(private val context: Application) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other collectors. Main.immediate
     * keeps the Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * preferences is declared below this property, so LearningRepository must not call these
     * lambdas during its own construction. They are read lazily and only work once this class has
     * finished initializing.
     */
    val learning = LearningRepository(
        context,
        scope,
        ::preferences,
        { LearningAccess(RequestLimiter(), { preferences }, { canUseDeveloperMode }) },
        { updateWidgets() }
    )
    var preferences by mutableStateOf(Preferences())
    var courses by mutableStateOf<List<Course>>(emptyList())
        private set
    var pendingCourses by mutableStateOf<List<Course>?>(null)
        private set
    var electricity by mutableStateOf<ElectricitySnapshot?>(null)
        private set
    var electricityHistory by mutableStateOf<ElectricityHistory?>(null)
        private set
    var electricityHistoryRefreshing by mutableStateOf(false)
        private set
    var electricityHistoryError by mutableStateOf("")
        private set
    var weather by mutableStateOf<Weather?>(null)
        private set
    var messages by mutableStateOf<List<ElectricMessage>>(emptyList())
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
    var schoolYears by mutableStateOf<List<SchoolYearOption>>(emptyList())
        private set
    var academicRecords by mutableStateOf<Map<String, AcademicDataset>>(emptyMap())
        private set
    var academicErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var academicLoading by mutableStateOf<Set<String>>(emptySet())
        private set
    var requestedPage by mutableStateOf<MainNavigation?>(null)
        private set
    var requestedAccount by mutableStateOf<String?>(null)
        private set
    var requestedLearningAccount by mutableStateOf<String?>(null)
        private set
    private val preferencesLock = Mutex()
    private val accountChangeLock = Mutex()
    private val learningCleanupLock = Mutex()
    private val refreshLock = Mutex()
    private val electricityHistoryLock = Mutex()
    private val electricityHistoryAttempts = ConcurrentHashMap<String, Long>()
    private val schoolLock = Mutex()
    /**
     * There is one lock per AcademicServices key, fixed at construction. A name outside that key
     * set has no lock.
     */
    private val academicLocks = AcademicServices.names.keys.associateWith { Mutex() }
    private val accountSession = AccountSession()
    private val chatCommitLock = Any()
    private val electricCommitLock = Any()
    private val weatherCommitLock = Any()
    /**
     * uid and ready are passed as function references, so each call reads the session's current
     * values.
     */
    private val schoolAccess by lazy {
        SchoolAccess(
            schoolHttp = RequestLimiter(),
            chatHttp = RequestLimiter(),
            store = accountSession.currentStore,
            uid = accountSession::currentUid,
            ready = accountSession::currentReady
        )
    }
    var loginBusy by mutableStateOf(false)
        private set
    var initializing by mutableStateOf(false)
        private set
    var managingAccounts by mutableStateOf(false)
        private set
    var accountOperationStatus by mutableStateOf("")
        private set
    var pendingLearningCleanup by mutableStateOf(false)
        private set
    var schoolCachesLoading by mutableStateOf(true)
        private set
    var dataCleanupRevision by mutableStateOf(0)
        private set
    var clearingTemporaryCache by mutableStateOf(false)
        private set
    var resumeTick by mutableStateOf(0)
        private set
    var appLaunchTick by mutableStateOf(0)
        private set
    var developerEnvironmentSafe by mutableStateOf(false)
        private set
    var developerChecking by mutableStateOf(false)
        private set

    init {
        scope.launch {
            try {
                // The load runs on IO. Execution then resumes on Main, where the state writes
                // below happen.
                withContext(Dispatchers.IO) { AppStore.load(this@CampusRepository) }
                // This is checked only after the load finishes, so the cleanup completes before
                // learning.load runs.
                if (pendingLearningCleanup) finishLearningCleanup()
                learning.load()
            } catch (error: Exception) {
                storageError = "本地加密数据无法读取。可能是设备密钥失效或密文损坏；原数据已保留。可稍后重试，或明确清除本地数据后重新配置。"
                preferences = preferences.copy(selectedPage = 6)
            } finally {
                // This runs on both success and failure. Diagnostics turn on only when developer
                // mode is both enabled and permitted.
                RequestDiagnostics.configure(
                    enabled = preferences.developerMode && canUseDeveloperMode && preferences.autoCopyErrors,
                    includeResponse = preferences.developerMode && canUseDeveloperMode && preferences.copyDetailedErrors
                )
                // loaded becomes true even after a failed load. Both collectors below wait on it.
                loaded = true
                updateWidgets()
            }
        }
        scope.launch {
            snapshotFlow {
                // This waits for loaded so a stored developerMode is turned off only after it has
                // been read. Once the write sets the flag to false, the condition is false, so it
                // does not loop.
                loaded && preferences.developerMode && !canUseDeveloperMode
            }.collect { unsafe ->
                if (unsafe) preferences = preferences.copy(developerMode = false)
            }
        }
        scope.launch {
            snapshotFlow {
                // A change to any of these restarts the sync, and collectLatest cancels the one
                // still running. The first element must stay loaded.
                listOf(
                    loaded,
                    resumeTick,
                    storageError.isBlank(),
                    preferences.dynamicAppIcon,
                    preferences.weatherAppIcon,
                    preferences.theme,
                    preferences.amapKey,
                    weather
                )
            }.collectLatest { values ->
                if (values.first() != true) return@collectLatest
                try {
                    CampusWidgetSync.sync(
                        this@CampusRepository,
                        resumeTick,
                        ensureDynamicIcon = true,
                        autoRefreshWeather = true,
                        force = false
                    )
                } catch (error: CancellationException) {
                    // This must be rethrown so collectLatest can cancel the running sync. The
                    // generic catch below would otherwise swallow it.
                    throw error
                } catch (_: Exception) {
                    // Widget sync failures are ignored.
                }
            }
        }
    }

}
