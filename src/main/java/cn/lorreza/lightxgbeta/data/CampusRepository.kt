/*
 * Holds the app's shared campus state as Compose snapshot fields and keeps it in step with
 * encrypted local storage and the school, electricity, weather and AI services. Most flows fetch
 * off the main thread, then check that the context has not moved on. That check compares the
 * generation counters, the account session lease and the selected dorm or city. Only then does the
 * flow write the cache and publish the result to the visible fields. Mutexes serialise preference
 * rewrites, account changes and each academic service. Plain monitor objects pair each generation
 * bump with its cache write. The storage is usable only after init's initialize call has run, and
 * learning data loads only after any pending web-login cleanup.
 */
package cn.lorreza.lightxgbeta.data

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import cn.lorreza.lightxgbeta.background.CampusJobs
import cn.lorreza.lightxgbeta.background.CampusNotifications
import cn.lorreza.lightxgbeta.background.CampusScheduler
import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.data.security.DeveloperPolicy
import cn.lorreza.lightxgbeta.data.security.LocalAccountId
import cn.lorreza.lightxgbeta.domain.AcademicItem
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.ChatContext
import cn.lorreza.lightxgbeta.domain.ChatMessage
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.Electricity
import cn.lorreza.lightxgbeta.domain.ElectricityHistory
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.domain.TodoFilter
import cn.lorreza.lightxgbeta.domain.Weather
import cn.lorreza.lightxgbeta.domain.WeatherReminders
import cn.lorreza.lightxgbeta.domain.learningCourseScope
import cn.lorreza.lightxgbeta.domain.recentBillMonths
import cn.lorreza.lightxgbeta.launcher.AppIconManager
import cn.lorreza.lightxgbeta.launcher.CampusWidgetSync
import cn.lorreza.lightxgbeta.launcher.CampusWidgets
import cn.lorreza.lightxgbeta.ui.LifeConfig
import cn.lorreza.lightxgbeta.ui.announcementCheck
import cn.lorreza.lightxgbeta.ui.reminderScheduling
import cn.lorreza.lightxgbeta.ui.startupSync
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CampusRepository(internal val context: Application) {
    /**
     * SupervisorJob keeps one failing launch from cancelling the repository's other coroutines.
     * Main.immediate makes every launched block start on the main thread, and it runs at once when
     * the caller is already there, so Compose state written from these blocks is touched on the
     * main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The preferences, access and widget hooks are passed as a property reference and lambdas
     * rather than values, so LearningRepository reads the state current at each call, not the
     * state at construction.
     */
    val learning = LearningRepository(
        context,
        scope,
        ::preferences,
        { learningAccess },
        { updateWidgets() },
        LearningStoreProvider(this)
    )
    /**
     * The setter is public and only changes memory. The normal path is update(), which normalises
     * the value, writes it to storage first and only then assigns it here.
     */
    var preferences by mutableStateOf(Preferences())
    var courses by mutableStateOf<List<Course>>(emptyList())
        internal set
    /**
     * Null means there is no conflict. A list holds a downloaded timetable that clashes with a
     * local edit, and it stays until resolveCourseConflict picks a side.
     */
    var pendingCourses by mutableStateOf<List<Course>?>(null)
        internal set
    var electricity by mutableStateOf<Electricity?>(null)
        internal set
    var electricityHistory by mutableStateOf<ElectricityHistory?>(null)
        internal set
    var electricityHistoryRefreshing by mutableStateOf(false)
        internal set
    var electricityHistoryError by mutableStateOf("")
        internal set
    var weather by mutableStateOf<Weather?>(null)
        internal set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        internal set
    var storageError by mutableStateOf("")
        internal set
    var loaded by mutableStateOf(false)
        internal set
    var refreshing by mutableStateOf(false)
        internal set
    var aiBusy by mutableStateOf(false)
        internal set
    var electricityError by mutableStateOf("")
        internal set
    var weatherError by mutableStateOf("")
        internal set
    /**
     * This is the epoch millisecond time of the last saved school timetable sync. A value of 0 or
     * less means no sync is known, and learningAccess then refuses learning sync.
     */
    var lastCourseUpdate by mutableStateOf(0L)
        internal set
    var schoolRefreshing by mutableStateOf(false)
        internal set
    var schoolError by mutableStateOf("")
        internal set
    var schoolYears by mutableStateOf<List<String>>(emptyList())
        internal set
    /**
     * These three maps are keyed by service name from AcademicServices. academicLoading holds the
     * services whose syncAcademic call is in progress, and the service is removed in its finally
     * block.
     */
    var academicRecords by mutableStateOf<Map<String, AcademicSnapshot>>(emptyMap())
        internal set
    var academicErrors by mutableStateOf<Map<String, String>>(emptyMap())
        internal set
    var academicLoading by mutableStateOf<Set<String>>(emptySet())
        internal set
    /**
     * These request fields only have internal setters, and clearRequestedPage resets the page.
     * Other writers live in the same module.
     */
    var requestedPage by mutableStateOf<String?>(null)
        internal set
    var requestedAccount by mutableStateOf<String?>(null)
        internal set
    var requestedLearningAccount by mutableStateOf<String?>(null)
        internal set
    /**
     * This lock serialises every read-modify-write of preferences, in update, saveSchoolAccount,
     * changeSchoolAccount and syncSchoolCourses, so two writers cannot overwrite each other's
     * copy.
     */
    internal val preferencesLock = Mutex()
    private val accountChangeLock = Mutex()
    private val learningCleanupLock = Mutex()
    internal val refreshLock = Mutex()
    private val electricityHistoryLock = Mutex()
    /**
     * The map links "dorm history scope|year-month" to the millisecond time of the last history
     * fetch attempt. Non-forced refreshes of the same key are refused for five minutes after it.
     */
    internal val electricityHistoryAttempts = ConcurrentHashMap<String, Long>()
    private val schoolLock = Mutex()
    /**
     * There is one mutex per service key from AcademicServices.names. A service outside that map
     * has no lock, so syncAcademic and markAcademicRead return without doing anything.
     */
    private val academicLocks = AcademicServices.names.keys.associateWith { Mutex() }
    /**
     * Storage writes tied to an account run through accountSession.ifCurrent(lease). After signOut
     * or a new activation, an older lease no longer passes, so late results cannot land in the
     * wrong account's data.
     */
    internal val accountSession = AccountSession()
    // 写入聊天记录前在锁内核对清空代，避免过期的回复写回已清空的历史。
    internal val chatCommitLock = Any()
    /**
     * These are plain monitors, not Mutexes, because they guard short blocking sections on IO
     * threads. Each pairs a generation check with the cache write, and update() bumps the
     * generation under the same monitor.
     */
    internal val electricCommitLock = Any()
    internal val weatherCommitLock = Any()
    /**
     * The object is built lazily on first use. It gets lambdas for the active account and the
     * current accountGeneration, plus callbacks for saving the account, job markers, the busy
     * counter and the login notifications.
     */
    internal val schoolAccess: SchoolAccess by lazy {
        SchoolAccess(
            { preferences.accounts.find { it.id == preferences.activeAccount } },
            { accountGeneration },
            ::saveSchoolAccount,
            ::jobMarker,
            ::markJob,
            ::setSchoolLoginBusy,
            ::notifySchoolLoginRequired,
            ::schoolLoginRecovered,
        )
    }
    var loginBusy by mutableStateOf(false)
        internal set
    var initializing by mutableStateOf(false)
        internal set
    var managingAccounts by mutableStateOf(false)
        internal set
    var accountOperationStatus by mutableStateOf("")
        internal set
    var pendingLearningCleanup by mutableStateOf(false)
        internal set
    var schoolCachesLoading by mutableStateOf(true)
        internal set
    var dataCleanupRevision by mutableStateOf(0)
        internal set
    var clearingTemporaryCache by mutableStateOf(false)
        internal set
    var resumeTick by mutableStateOf(0)
        internal set
    var appLaunchTick by mutableStateOf(0)
        internal set
    var developerEnvironmentSafe by mutableStateOf(false)
        internal set
    var developerChecking by mutableStateOf(false)
        internal set
    /**
     * Each counter is bumped when its context changes, by an account change, dorm change, city or
     * key change, or chat clear. Work that captured an older value discards its result instead of
     * publishing it.
     */
    internal var accountGeneration: Long = 0L
    internal var chatGeneration: Long = 0L
    internal var electricGeneration: Long = 0L
    internal var weatherGeneration: Long = 0L
    /**
     * Once chat history has been read, loadCaches skips it so that later cache loads do not
     * overwrite messages held in memory.
     */
    internal var chatLoaded: Boolean = false
    internal var chatClearing: Boolean = false
    internal var aiJob: Job? = null
    /**
     * This counts login attempts in flight. Only setSchoolLoginBusy changes it.
     */
    private var loginRequests = 0
    @Volatile
    private var cachedLearningContext: LearningSyncContext? = null
    internal var storage: CampusStorage? = null
    /**
     * The runtime check of the device and the school-readiness check must both pass. Preferences
     * alone cannot enable developer features.
     */
    val canUseDeveloperMode: Boolean get() = developerEnvironmentSafe && DeveloperPolicy.schoolReady(preferences)
    val canDisableDeveloperWatermark: Boolean
        get() = canUseDeveloperMode && DeveloperPolicy.admin(preferences, learning.account)
    /**
     * The watermark shows whenever developer mode is on, unless the caller may disable it and the
     * stored suppression matches the current binding. Suppression saved under one binding
     * reappears after the binding changes.
     */
    val developerWatermarkVisible: Boolean
        get() = preferences.developerMode &&
            (!canDisableDeveloperWatermark ||
                preferences.developerWatermarkSuppressedFor != DeveloperPolicy.binding(preferences, learning.account))

    /**
     * Three coroutines start here: one loads storage, one watches whether developer mode is still
     * allowed, and one keeps widgets and the icon in sync.
     */
    init {
        scope.launch {
            try {
                // Decryption and file reads run on IO. Everything after this line is back on the
                // main thread.
                withContext(Dispatchers.IO) { initialize() }
                // A cleanup left by an interrupted account change is finished before learning data
                // loads, so learning does not start on stale web login state.
                if (pendingLearningCleanup) finishLearningCleanup()
                learning.load()
            } catch (error: Exception) {
                // loaded is still set in finally, so the UI leaves its loading state and shows
                // this message, and the stored data is not deleted.
                storageError = "本地加密数据无法读取。可能是设备密钥失效或密文损坏；原数据已保留。可稍后重试，或明确清除本地数据后重新配置。"
            } finally {
                // This runs even after a failure. Error copying is enabled only when developer
                // mode is both chosen and currently permitted.
                RequestDiagnostics.configure(
                    preferences.developerMode && canUseDeveloperMode && preferences.autoCopyErrors,
                    preferences.developerMode && canUseDeveloperMode && preferences.copyDetailedErrors
                )
                loaded = true
                updateWidgets()
            }
        }
        scope.launch {
            // Emits true when storage is loaded and developer mode is on but no longer permitted.
            // Each value goes to PreferencesCollector.
            snapshotFlow {
                loaded && preferences.developerMode && !canUseDeveloperMode
            }.collect(PreferencesCollector(this@CampusRepository))
        }
        scope.launch {
            // Any change among these values re-runs the block. collectLatest cancels a sync still
            // running from the previous value. The first element is loaded, so nothing syncs
            // before storage has loaded.
            snapshotFlow {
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
                // force is false and ensureDynamicIcon and autoRefreshWeather are true. resumeTick
                // is passed so the sync knows which resume it serves.
                try {
                    CampusWidgetSync.sync(
                        this@CampusRepository,
                        resumeTick,
                        ensureDynamicIcon = true,
                        autoRefreshWeather = true,
                        force = false
                    )
                } catch (error: CancellationException) {
                    // This is java.util.concurrent.CancellationException, which
                    // kotlinx.coroutines.CancellationException aliases on the JVM. Rethrowing it
                    // lets collectLatest cancel the superseded sync; it must stay ahead of the
                    // generic catch.
                    throw error
                } catch (_: Exception) {
                    // Widget sync failures are ignored.
                }
            }
        }
    }

    /**
     * The variant lambda returns null while storage is unloaded or unreadable. That signals
     * AppIconManager not to switch the icon from incomplete data. A failed switch becomes a toast.
     */
    fun syncAppIcon() {
        AppIconManager.request(
            variant = { if (loaded && storageError.isBlank()) AppIconManager.variant(context, preferences, weather) else null },
            failed = { tell("桌面图标暂时无法切换，请稍后重试") },
        )
    }

    /**
     * The environment check runs on IO. Its result is stored so that canUseDeveloperMode and
     * update() normalisation see the latest answer.
     */
    fun refreshDeveloperEnvironment(): Job = scope.launch {
        val safe = withContext(Dispatchers.IO) { DeveloperPolicy.environmentSafe() }
        developerEnvironmentSafe = safe
    }

    /**
     * Turning on requires a fresh environment check and school readiness. Turning off takes one of
     * three paths. A plain user turns it off directly. An admin with a bound 11-digit numeric
     * learning username who may disable the watermark also turns it off directly. Any other admin
     * needs learning verification first.
     */
    fun setDeveloperMode(enabled: Boolean): Job = scope.launch {
        when {
            initializing -> tell("正在同步账户状态，请稍后再切换开发者模式")
            enabled -> {
                developerChecking = true
                try {
                    val safe = withContext(Dispatchers.IO) { DeveloperPolicy.environmentSafe() }
                    developerEnvironmentSafe = safe
                    when {
                        !safe -> tell("设备安全环境不满足开发者模式要求")
                        // update() normalises again, so developerMode is dropped if environment or
                        // school readiness changed before the write.
                        DeveloperPolicy.schoolReady(preferences) -> updatePreferences {
                            it.copy(developerMode = true, developerWatermarkSuppressedFor = "")
                        }
                        else -> tell("请先绑定并同步正方教务账号")
                    }
                } finally {
                    developerChecking = false
                }
            }
            DeveloperPolicy.admin(preferences, learning.account) -> {
                val identity = learning.account?.username?.trim()
                // All four conditions must hold to skip verification. For example, a username of
                // 11 digits with canDisableDeveloperWatermark true is enough; 10 digits, or one
                // containing a letter, goes through verifyDeveloperAccess instead.
                if (!identity.isNullOrBlank() &&
                    identity.all(Char::isDigit) &&
                    identity.length == 11 &&
                    canDisableDeveloperWatermark
                ) updatePreferences { old ->
                    old.copy(developerMode = false, developerWatermarkSuppressedFor = "")
                } else learning.verifyDeveloperAccess(onLoadingChanged = { loading -> developerChecking = loading }) { valid ->
                    if (valid) {
                        // After a successful verification, switching off is refused while the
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

    /**
     * Turning the watermark off stores the current binding. developerWatermarkVisible hides it
     * only while that binding matches. Turning it on clears the binding. Both paths also keep
     * developerMode true.
     */
    fun setDeveloperWatermark(enabled: Boolean): Job = scope.launch {
        when {
            initializing -> tell("正在同步账户状态，请稍后再调整开发者水印")
            enabled -> updatePreferences { it.copy(developerMode = true, developerWatermarkSuppressedFor = "") }
            !canDisableDeveloperWatermark -> tell("仅管理员可关闭开发者水印")
            else -> updatePreferences {
                it.copy(developerMode = true, developerWatermarkSuppressedFor = DeveloperPolicy.binding(it, learning.account))
            }
        }
    }

    /**
     * Throws IllegalStateException with the message until initialize has assigned storage. Callers
     * on the IO paths treat this like any other storage failure.
     */
    internal fun store(): CampusStorage = checkNotNull(storage) { "本地存储暂不可用" }

    // Counts overlapping login requests; stays busy while any of them is still running.
    private fun setSchoolLoginBusy(starting: Boolean) {
        // Example: two logins start, taking the count from 0 to 1 to 2. One finishes, leaving 1,
        // so loginBusy stays true. The second finish gives 0, and a stray extra finish stays at 0
        // instead of going negative.
        loginRequests = (loginRequests + if (starting) 1 else -1).coerceAtLeast(0)
        loginBusy = loginRequests > 0
    }

    /**
     * Rewrites the active school account under preferencesLock. It goes through only if
     * generation, active id, username and password still equal expected. Otherwise it throws
     * CancellationException, so callers see a stale account change as cancellation rather than an
     * error.
     */
    internal suspend fun saveSchoolAccount(
        expected: SchoolAccount,
        generation: Long,
        transform: (SchoolAccount) -> SchoolAccount
    ): SchoolAccount = preferencesLock.withLock {
        // Re-reads the stored account and aborts if the active account or its credentials changed meanwhile.
        fun currentAccount(): SchoolAccount {
            val account = preferences.accounts.firstOrNull { it.id == expected.id }
            if (generation != accountGeneration ||
                preferences.activeAccount != expected.id ||
                account == null ||
                account.username != expected.username ||
                account.password != expected.password
            ) {
                throw CancellationException("Account changed")
            }
            return account
        }

        val current = currentAccount()
        val updated = transform(current)
        // An unchanged account skips the storage write and returns the stored copy.
        if (updated == current) return@withLock current
        val nextPreferences = preferences.copy(
            accounts = preferences.accounts.map { if (it.id == current.id) updated else it }
        )
        // The lease is taken before the IO hop. If the session is replaced while writing,
        // ifCurrent skips the block, returns something other than true, and committed becomes
        // false.
        val lease = accountSession.current() ?: throw CancellationException("Account changed")
        val committed = withContext(Dispatchers.IO) {
            accountSession.ifCurrent(lease) {
                store().write("preferences", json = PreferencesJson.encode(nextPreferences))
                true
            } == true
        }
        // This re-checks after the suspension on IO. An account change during the write throws
        // here before anything is published in memory.
        currentAccount()
        if (!committed) throw CancellationException("Account changed")
        // learningAccess depends on canSync, so flipping it must drop the cached learning context.
        if (current.canSync != updated.canSync) learning.invalidateContext()
        preferences = nextPreferences
        updated
    }

    /** 学校登录态刷新失败、需要人工重新验证时发一次性提示；受全局开关约束，并按账号去重。 */
    internal suspend fun notifySchoolLoginRequired(id: String) {
        if (preferences.activeAccount != id || !preferences.loginNotifications) return
        val marker = "login-expired-$id"
        // The jobs-table marker limits the prompt to one per account. schoolLoginRecovered deletes
        // it, which allows the next expiry to notify again.
        if (jobMarker(marker) != null) return
        // The marker is written only if send reports success, so a failed send is retried on the
        // next call.
        if (!CampusNotifications.send(
                context,
                "account",
                "学校需要重新验证",
                "自动登录未能恢复，请在账号管理中检查，已有本地数据会继续保留",
                106
            )
        ) return
        markJob(marker, "sent")
    }

    /** 会话重新验证成功后，清掉该账号的"需要人工重新验证"去重标记，允许下次失效再提示。 */
    internal suspend fun schoolLoginRecovered(id: String) {
        // A failed marker delete is ignored. In that case the next expiry for this account stays
        // silent until the marker is removed.
        withContext(Dispatchers.IO) {
            runCatching { store().delete("jobs", "login-expired-$id") }
        }
        if (preferences.activeAccount == id) {
            // Notification id 106 is the id that notifySchoolLoginRequired passes to send. It is
            // cancelled only when the recovered account is still the active one.
            context.getSystemService(NotificationManager::class.java)
                .cancel(106)
        }
    }

    /**
     * Does nothing during account management. Cancellation is rethrown. Other failures reach
     * schoolError only if no account change happened during the check, so the error is not shown
     * against a different account.
     */
    suspend fun checkSchoolLoginOnStart() {
        if (managingAccounts) return
        val before = preferences.activeAccount
        val generation = accountGeneration
        try {
            schoolAccess.checkAtStartup(appLaunchTick)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (reason: Exception) {
            if (generation == accountGeneration && preferences.activeAccount == before) {
                schoolError = (reason as? CampusApiException)?.message
                    ?: "学校登录态暂时无法检查，已有本地数据仍可查看"
            }
        }
    }

    /**
     * Called after electricity, dorm, theme or load-state changes. The last argument tells the
     * widgets whether storage failed to read.
     */
    internal fun updateWidgets() = CampusWidgets.update(context, preferences, electricity, storageError.isNotBlank())

    /**
     * The storage scope is the SHA-256 digest of the dorm's customerId, written as lowercase hex.
     * Each byte gives two digits, so the key is "room-" plus 64 hex characters and never holds the
     * raw id.
     */
    internal fun dormScope(dorm: Dorm) = MessageDigest.getInstance("SHA-256")
        .digest(dorm.customerId.toByteArray()).joinToString("") { "%02x".format(it) }.let { "room-$it" }

    /**
     * Monthly bill history lives in the same electricity table under the dorm scope plus
     * "|monthly". It therefore never collides with the current reading.
     */
    internal fun electricityHistoryScope(dorm: Dorm) = "${dormScope(dorm)}|monthly"

    internal fun weatherScope(value: Preferences) = "city-${value.cityCode}"

    val activeTerm: SchoolTerm?
        get() = preferences.schoolTerms[preferences.activeAccount]

    /**
     * The checks run in priority order, and the first failing one becomes the reason. The order is
     * cleanup pending, account operation, no syncable school account, school caches loading or
     * refreshing, and no synced timetable or unconfirmed semester. The scope key
     * "account|termKey|semester" changes whenever any of these three parts changes.
     */
    internal val learningAccess: LearningAccess
        get() {
            val current = preferences
            val account = current.activeAccount
            val termKey = current.schoolTerms[current.activeAccount]?.key.orEmpty()
            val scope = "$account|$termKey|${current.semester}"
            val unavailableReason = when {
                pendingLearningCleanup -> "网页登录状态正在清理，学习通同步暂时停用"
                managingAccounts -> accountOperationStatus.ifBlank { "正在处理账号，请稍候" }
                account == "local" ||
                    current.accounts.none { it.id == account && it.canSync } -> "请先登录数字信工账户"
                schoolCachesLoading || schoolRefreshing -> "正在准备数字信工课表，请稍候"
                // Example: a synced timetable whose courses are all cancelled or unnamed still
                // counts as missing, so learning stays blocked.
                lastCourseUpdate <= 0L || !current.semesterConfirmed ||
                    courses.none { !it.cancelled && it.name.isNotBlank() } -> "请先同步数字信工课表并确认学期"
                else -> ""
            }
            if (unavailableReason.isNotEmpty()) return LearningAccess(scope, reason = unavailableReason)
            // Reuse the cached context only while account, course data and scope are unchanged
            val cached = cachedLearningContext?.takeIf {
                it.key == scope &&
                    it.schoolGeneration == accountGeneration &&
                    it.courseUpdated == lastCourseUpdate &&
                    it.courses == courses
            } ?: LearningSyncContext(
                key = scope,
                schoolGeneration = accountGeneration,
                courseUpdated = lastCourseUpdate,
                courses = courses,
                courseScopes = learningCourseScope(current, courses)!!,
            ).also { cachedLearningContext = it }
            return LearningAccess(scope, cached)
        }

    /**
     * Evaluating learningAccess may build and cache a new context as a side effect.
     */
    val learningLoginAvailable: Boolean
        get() = learningAccess.context != null

    /**
     * Example: account "a1" with term key "k" gives "a1|k"; with no stored term, the key is just
     * "a1". Courses, conflicts and the update time are all stored under this key.
     */
    internal fun courseScope(value: Preferences = preferences) =
        "${value.activeAccount}${value.schoolTerms[value.activeAccount]?.key?.let { "|$it" }.orEmpty()}"

    /**
     * The local mode id is a name-based UUID of "local:" plus the installation value, so it is
     * stable for one install. Any other activeAccount must parse as a UUID, or fromString throws
     * IllegalArgumentException.
     */
    internal fun activateSession() {
        val userId = if (preferences.activeAccount == "local") {
            UUID.nameUUIDFromBytes("local:${preferences.installation}".toByteArray())
        } else {
            UUID.fromString(preferences.activeAccount)
        }
        accountSession.activate(LocalAccountId(userId))
    }

    /**
     * All reads happen on the calling thread against a snapshot of preferences, generation and
     * scope. The results are applied on the main thread only if no account or scope change
     * happened in between.
     */
    internal suspend fun loadCaches() {
        val current = preferences
        val store = store()
        val generation = accountGeneration
        val updatedBefore = lastCourseUpdate
        val coursesBefore = courses
        val scope = courseScope(current)
        val failures = linkedSetOf<String>()
        // Reads one cache; a failed read is recorded by its description instead of aborting the load
        fun <T> cached(description: String, read: () -> T?): T? = try {
            read()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            failures += description
            null
        }

        val readCourses = cached("课表") { store.read("courses", scope)?.let(CourseJson::decode) } ?: emptyList()
        val readCourseConflicts = cached("课表冲突") { store.read("pending_courses", scope)?.let(CourseJson::decode) }
        val readElectricity = cached("电费") { current.dorm?.let { store.read("electricity", dormScope(it))?.let(ElectricityApi::decode) } }
        // This counter is compared on the main thread. If the dorm changed while reading, both
        // electricity values are discarded rather than shown for the wrong dorm.
        val readElectricityGeneration = electricGeneration
        val readElectricityHistory = cached("月度电费") {
            current.dorm?.let {
                store.read("electricity", electricityHistoryScope(it))?.let(ElectricityHistoryApi::decode)
            }
        }
        val readWeather = cached("天气") { store.read("weather", weatherScope(current))?.let(WeatherApi::decode) }
        // If chat is already loaded, readChat stays null and the in-memory messages are left
        // alone.
        val readChat = if (chatLoaded) null else
            cached("聊天") { store.read("chat")?.let(ChatJson::decode) } ?: emptyList()
        val readCourseUpdated = cached("课表更新时间") {
            store.read("jobs", "course-update-$scope")?.toLongOrNull()
        } ?: 0L
        val readAcademic = AcademicServices.tables.mapNotNull { (service, table) ->
            cached(AcademicServices.names.getValue(service)) {
                store.read(table, current.activeAccount)?.let { service to AcademicRecordsJson.decode(it) }
            }
        }.toMap()
        withContext(Dispatchers.Main.immediate) {
            // Results for an old account or term are dropped entirely. In that case
            // schoolCachesLoading stays true for whoever loads next.
            if (generation != accountGeneration || scope != courseScope()) return@withContext
            // Courses are replaced only if no sync or edit changed them during the read. Otherwise
            // newer in-memory data wins over the cache.
            if (lastCourseUpdate == updatedBefore && courses == coursesBefore) {
                courses = readCourses
                pendingCourses = readCourseConflicts
                lastCourseUpdate = readCourseUpdated
            }
            if (readElectricityGeneration == electricGeneration) {
                electricity = readElectricity
                // A missing history cache keeps the current value instead of clearing it, unlike
                // electricity, which becomes null when absent.
                readElectricityHistory?.let { electricityHistory = it }
            }
            readChat?.let { messages = it; chatLoaded = true }
            readWeather?.let { weather = it }
            // Academic records are replaced wholesale with whatever was readable. A service whose
            // read failed simply has no entry.
            academicRecords = readAcademic
            schoolCachesLoading = false
            // An earlier, more serious storage error is not overwritten. Example: failures "课表"
            // and "天气" are joined with "、" into one message.
            if (failures.isNotEmpty() && storageError.isBlank()) {
                storageError = "已加载可读的本地数据；${failures.joinToString("、")}未能读取"
            }
            CampusScheduler.schedule(context, this@CampusRepository)
            updateWidgets()
        }
    }

    /**
     * Empties everything tied to the school account and cancels notification ids 101, 103, 104,
     * 105 and 106. It also cancels any running learning sync, so nothing from the old account
     * stays visible.
     */
    internal fun clearAccountView() {
        schoolCachesLoading = true
        learning.invalidateContext(cancelRunningSync = true)
        courses = emptyList()
        pendingCourses = null
        lastCourseUpdate = 0L
        academicRecords = emptyMap()
        academicErrors = emptyMap()
        schoolError = ""
        schoolYears = emptyList()
        context.getSystemService(NotificationManager::class.java).run {
            listOf(101, 103, 104, 105, 106).forEach { cancel(it) }
        }
    }

    /**
     * Blank messages are dropped, which lets callers pass an empty status without a check. The
     * toast is always posted from the main thread.
     */
    fun tell(message: String) {
        if (message.isBlank()) return
        scope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs transform under preferencesLock and normalises the result. It writes to storage before
     * assigning it in memory, so a failed write leaves both memory and storage on the old
     * preferences. Side effects then reset the caches and services that depend on changed fields.
     * done runs only after a successful save.
     */
    fun update(
        transform: (Preferences) -> Preferences,
        done: (() -> Unit)?,
    ): Job =
        scope.launch {
            try {
                preferencesLock.withLock {
                    val previous = preferences
                    val transformed = transform(preferences)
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
                            transformed.developerWatermarkSuppressedFor
                        } else {
                            ""
                        },
                    ).let { developerPreferences ->
                        // Without developer mode, custom gesture actions and error copying are reset.
                        when {
                            // Example: with developer mode off, a single action of "custom:x"
                            // becomes "attendance", and both error-copy switches become false.
                            // With it on but autoCopyErrors false, only copyDetailedErrors is
                            // forced off.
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
                            !developerPreferences.autoCopyErrors ->
                                developerPreferences.copy(copyDetailedErrors = false)
                            else -> developerPreferences
                        }
                    }
                    // The write comes before any in-memory change. If it throws, the catch below
                    // reports the failure and none of the state changes below have happened.
                    withContext(Dispatchers.IO) { writePreferences(normalized) }
                    if (previous.dorm != normalized.dorm) {
                        // Under the same monitor the refresh paths use, a dorm change bumps the
                        // generation and clears electricity, history and their errors. It also
                        // cancels notification 102, so in-flight results for the old dorm are
                        // discarded.
                        synchronized(electricCommitLock) {
                            electricGeneration += 1
                            electricity = null; electricityError = ""
                            electricityHistory = null
                            electricityHistoryError = ""
                            context.getSystemService(NotificationManager::class.java).cancel(102)
                        }
                    }
                    if (previous.cityCode != normalized.cityCode || previous.amapKey != normalized.amapKey) {
                        // A city or weather key change bumps weatherGeneration and clears the
                        // weather, so a refresh already in flight will not show the old city.
                        synchronized(weatherCommitLock) {
                            weatherGeneration += 1
                            weather = null
                            weatherError = ""
                        }
                    }
                    val identityChanged = previous.activeAccount != normalized.activeAccount ||
                        previous.semester != normalized.semester || previous.semesterConfirmed != normalized.semesterConfirmed ||
                        previous.schoolTerms != normalized.schoolTerms
                    val accessChanged = previous.let { before -> before.accounts.find { it.id == before.activeAccount }?.canSync } !=
                        normalized.let { after -> after.accounts.find { it.id == after.activeAccount }?.canSync }
                    if (identityChanged || accessChanged) {
                        // A running learning sync is cancelled only when the account, semester or
                        // terms change. A change to semesterConfirmed alone, or to canSync alone,
                        // just drops the cached context.
                        learning.invalidateContext(
                            previous.activeAccount != normalized.activeAccount ||
                                previous.semester != normalized.semester ||
                                previous.schoolTerms != normalized.schoolTerms,
                        )
                    }
                    preferences = normalized
                    // The normalisation above already forces copyDetailedErrors off whenever
                    // developer mode or auto copy is off. Passing it directly here is consistent
                    // with that.
                    RequestDiagnostics.configure(
                        normalized.developerMode && normalized.autoCopyErrors,
                        normalized.copyDetailedErrors,
                    )
                    if (
                        previous.activeAccount != normalized.activeAccount ||
                        previous.deepSeekKey != normalized.deepSeekKey ||
                        previous.aiModel != normalized.aiModel
                    ) {
                        // A different account, key or model makes any running AI answer stale, so
                        // it is cancelled.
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
                // done runs outside the lock and only after a successful save, so it may call
                // update again without deadlocking on preferencesLock.
                done?.invoke()
            } catch (e: Exception) {
                tell("\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u914d\u7f6e\u5df2\u4fdd\u7559\u3002\u8bf7\u68c0\u67e5\u8bbe\u5907\u5b58\u50a8\u6216\u52a0\u5bc6\u5bc6\u94a5\u3002")
            }
        }

    fun update(transform: (Preferences) -> Preferences): Job = update(transform, null)

    /**
     * Example: usage {"study": 2} becomes {"study": 3} after used("study"), and a first use stores
     * 1. rank reads this count.
     */
    fun used(id: String): Job =
        update { current ->
            current.copy(usage = current.usage + (id to ((current.usage[id] ?: 0) + 1)))
        }

    /**
     * Pinning an existing id removes it. A new id goes last and only the newest three are kept:
     * pins [a, b, c] plus d gives [b, c, d].
     */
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

    /**
     * Once the new dorm is saved, the shown reading and error are cleared and SelectDormTask runs
     * in a new coroutine. It therefore runs only after update's lock is released.
     */
    fun selectDorm(dorm: Dorm): Job =
        update({ it.copy(dorm = dorm) }) {
            electricity = null
            electricityError = ""
            scope.launch { SelectDormTask(this@CampusRepository, dorm).invokeSuspend() }
        }

    fun addAccount(username: String, password: String, verify: Boolean = true): Job =
        scope.launch { AddAccountLoginCoroutine(username, password, this@CampusRepository, verify).run() }

    /**
     * The active account is captured when the coroutine starts. If it changes first,
     * changeSchoolAccount rejects the request instead of switching from the wrong account.
     */
    fun switchAccount(id: String): Job = scope.launch {
        val expected = preferences.activeAccount
        changeSchoolAccount(id, expectedAccount = expected)
    }

    /**
     * The default expectedAccount is read when the function is called, before the coroutine runs.
     * A change between the call and the launch is therefore detected.
     */
    fun setLocalTimetableMode(
        enabled: Boolean,
        clearLearning: Boolean = false,
        approvedLearning: Set<String> = emptySet(),
        restoreAccount: String? = null,
        expectedAccount: String = preferences.activeAccount,
    ): Job = scope.launch {
        localTimetableModeBody(
            enabled, restoreAccount,
            clearLearning, approvedLearning, expectedAccount,
        )
    }

    fun removeAccount(
        id: String,
        clearLearning: Boolean = false,
        approvedLearning: Set<String> = emptySet(),
        expectedAccount: String = preferences.activeAccount,
    ): Job = scope.launch {
        changeSchoolAccount(
            null,
            removeId = id,
            clearLearning = clearLearning,
            approvedLearning = approvedLearning,
            expectedAccount = expectedAccount,
        )
    }

    // Switches to, restores or removes a school account: stops sync, saves the new
    // account state, reloads caches and reports the outcome to the user.
    internal suspend fun changeSchoolAccount(
        target: String?,
        removeId: String? = null,
        clearLearning: Boolean = false,
        approvedLearning: Set<String> = emptySet(),
        expectedAccount: String?
    ): Boolean {
        if (loginBusy) return false
        // tryLock does not wait, so a second account operation started meanwhile returns false at
        // once rather than queueing.
        if (!accountChangeLock.tryLock()) return false
        var committed = false
        var stopped = false
        managingAccounts = true
        accountOperationStatus = "正在准备账号操作…"
        try {
            // Leftover web-login cleanup from an earlier change must finish first. If it still
            // fails, nothing new is attempted.
            if (pendingLearningCleanup && !finishLearningCleanup()) return false
            if (preferences.activeAccount != expectedAccount) throw IllegalStateException("当前账号已变化，请重新操作")
            if (removeId == null && target == preferences.activeAccount) return true
            if (removeId != null && preferences.accounts.none { it.id == removeId }) throw IllegalStateException(
                "账号已不存在，请重新选择"
            )
            if (target != null && target != "local" && preferences.accounts.none { it.id == target }) {
                throw IllegalStateException("要恢复的账号已不存在，请重新选择")
            }
            // Removing an account or returning to local mode requires approval of the learning accounts
            val destructive = removeId != null || target == "local"
            val currentLearningIds = learning.accounts.map { it.id }.toSet()
            if (destructive && currentLearningIds.isNotEmpty() &&
                (!clearLearning || !approvedLearning.containsAll(currentLearningIds))
            ) throw IllegalStateException(
                "学习通账号已变化，请重新确认清退范围"
            )
            // The "prepared" phase marker is written before anything else changes, so an
            // interrupted operation leaves a trace in the jobs table. finishLearningCleanup
            // deletes it.
            withContext(Dispatchers.IO) {
                store().write(
                    "jobs",
                    "account-transition",
                    JSONObject().put("phase", "prepared").toString()
                )
            }
            accountOperationStatus = "正在停止同步…"
            // From here on, results started under the old generation or lease are discarded.
            // stopped records that sync was halted, so finally restarts it if nothing was
            // committed.
            accountGeneration += 1
            accountSession.signOut()
            stopped = true
            learning.stopSync()
            preferencesLock.withLock {
                learning.withAccountChange {
                    // These checks repeat under both locks because learning accounts or the active
                    // account may have changed while sync was stopping.
                    if (preferences.activeAccount != expectedAccount) throw IllegalStateException("当前账号已变化，请重新操作")
                    if (destructive && learning.accounts.isNotEmpty()) {
                        if (!clearLearning || !approvedLearning.containsAll(learning.accounts.map { it.id })) {
                            throw IllegalStateException("学习通账号已变化，请重新确认")
                        }
                    }
                    val current = preferences
                    val accounts = current.accounts.filterNot { it.id == removeId }
                    // Removing the active account falls back to "local", and a matching
                    // lastSchoolAccount is cleared. Switching to a school target records it as
                    // lastSchoolAccount. Switching to local records the previous active account
                    // instead.
                    val next = if (removeId != null) current.copy(
                        schoolTerms = current.schoolTerms - removeId,
                        activeAccount = if (current.activeAccount != removeId) current.activeAccount else "local",
                        lastSchoolAccount = current.lastSchoolAccount.takeUnless { it == removeId } ?: "",
                        accounts = accounts
                    )
                    else current.copy(
                        activeAccount = target!!,
                        lastSchoolAccount = if (target != "local") target else current.activeAccount
                    )
                    accountOperationStatus = "正在保存账号与课表模式…"
                    // NonCancellable lets the commit finish even if the caller is cancelled, so
                    // storage is not left half-switched. committed is set only after it returns.
                    withContext(NonCancellable) {
                        commitSchoolAccountChange(Ref.BooleanRef(), destructive, clearLearning, removeId, next)
                        committed = true
                    }
                }
            }
            accountOperationStatus = "正在加载课表…"
            // loadCaches reads on IO here and then applies on the main thread, so the new
            // account's timetable replaces the view cleared during the commit.
            withContext(Dispatchers.IO) {
                loadCaches()
            }
            if (pendingLearningCleanup && !finishLearningCleanup()) return false
            accountOperationStatus = ""
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only the four known validation messages are shown as they are. Other failures get a
            // generic message, or a "saved, will continue on next launch" notice once the commit
            // landed.
            val message = error.message
            tell(
                if (committed) "账号操作已保存，后续处理将在下次打开时继续"
                else message?.takeIf {
                    it.startsWith("当前账号") || it.startsWith("学习通账号") || it.startsWith(
                        "要恢复"
                    ) || it.startsWith("账号已")
                }
                    ?: "账号操作未完成，原账号与数据已保留")
            return false
        } finally {
            managingAccounts = false
            // If the change never committed but sync was stopped, a full refresh restarts it for
            // the old account, even if the caller was cancelled.
            if (!committed) withContext(NonCancellable) { if (stopped) refresh() }
            accountChangeLock.unlock()
            // A pending cleanup keeps its status text, so the UI can show that web login state
            // still needs clearing.
            if (!pendingLearningCleanup) accountOperationStatus = ""
            CampusScheduler.schedule(context, this)
            // After switching to a school account, learning is refreshed in a new coroutine, but
            // only if learning sync is now allowed and a learning account exists.
            if (committed && removeId == null && target != "local" && learningLoginAvailable && learning.account != null) scope.launch {
                learning.refresh()
            }
        }
    }

    // Clears the learning web login state left over from an account change.
    // Returns true when nothing is pending or the cleanup finished.
    internal suspend fun finishLearningCleanup(): Boolean = learningCleanupLock.withLock {
        if (!pendingLearningCleanup) return true
        accountOperationStatus = "正在清理学习通网页登录状态…"
        try {
            LearningLoginSession.clearAllState()
            withContext(Dispatchers.IO) {
                store().delete("jobs", "account-transition")
            }
            pendingLearningCleanup=false
            accountOperationStatus = ""
            true
        } catch (cancelled: CancellationException) {
            // If this coroutine itself was cancelled, ensureActive rethrows. A
            // CancellationException raised only by the cleanup call is treated as an ordinary
            // failure and returns false.
            currentCoroutineContext().ensureActive()
            accountOperationStatus = "账号操作已保存，网页登录状态尚未清理完成"
            false
        } catch (_: Exception) {
            accountOperationStatus = "账号操作已保存，网页登录状态尚未清理完成"
            false
        }
    }

    /**
     * managingAccounts blocks account changes and syncs during the retry and keeps a second retry
     * from starting.
     */
    fun retryAccountCleanup(): Job = scope.launch {
        if (managingAccounts) return@launch
        managingAccounts = true
        try {
            finishLearningCleanup()
        } finally {
            managingAccounts = false
        }
    }

    /**
     * Without a current session lease the edit is silently dropped. A failed write keeps the old
     * courses in memory and shows a toast.
     */
    fun editCourses(next: List<Course>): Job = scope.launch {
        val scopeKey = courseScope()
        val generation = accountGeneration
        val lease = accountSession.current() ?: return@launch
        try {
            withContext(Dispatchers.IO) {
                writeCourses(lease, scopeKey, next)
            }
            // Only apply the result if the account and course scope are unchanged.
            if (generation == accountGeneration && scopeKey == courseScope()) {
                learning.invalidateContext()
                // The context is invalidated because learningAccess compares course lists. The
                // stored list is kept in CourseIdComparator order.
                courses = next.sortedWith(CourseIdComparator())
            }
        } catch (_: Exception) {
            tell("课表保存失败，原课表已保留")
        }
    }

    /**
     * The decode happens before any write, so malformed text fails with nothing changed. The
     * message then depends on whether the import left a pending conflict.
     */
    fun importCourses(text: String): Job = scope.launch {
        val key = courseScope()
        val generation = accountGeneration
        val lease = accountSession.current() ?: return@launch
        try {
            val data = CourseJson.decode(text)
            withContext(Dispatchers.IO) { applyImportedCourses(lease, key, data, generation) }
            tell(if (pendingCourses != null) "下载课表与手动编辑存在差异，请选择" else "课表已导入")
        } catch (e: Exception) {
            tell("课表格式不正确或保存失败，原课表已保留")
        }
    }

    /**
     * useDownloaded true replaces the courses with the pending download; false keeps the current
     * courses. The pending list is cleared either way if account and scope are unchanged.
     */
    fun resolveCourseConflict(useDownloaded: Boolean): Job = scope.launch {
        val key = courseScope()
        val downloaded = pendingCourses ?: return@launch
        val generation = accountGeneration
        val lease = accountSession.current() ?: return@launch
        try {
            withContext(Dispatchers.IO) { ResolveCourseConflictTask(this@CampusRepository, lease, key, downloaded, useDownloaded).invokeSuspend() }
            // Apply only if neither the account nor the course scope changed while saving.
            if (generation == accountGeneration && key == courseScope()) {
                if (useDownloaded) {
                    learning.invalidateContext()
                    courses = downloaded
                }
                pendingCourses = null
            }
        } catch (e: Exception) {
            tell("选择保存失败，请稍后重试")
        }
    }

    suspend fun syncSchoolCourses(
        selected: SchoolTerm? = null,
        freshLoginFor: String? = null,
        includeLearning: Boolean = true,
        announce: Boolean = true,
        force: Boolean = false,
        retryKey: String? = null,
        showErrors: Boolean = true,
    ): Boolean {
        // tryLock means a second timetable sync started while one runs returns false instead of
        // waiting.
        if (managingAccounts || !schoolLock.tryLock()) return false
        schoolRefreshing = true
        // The cached learning context is dropped right away, and learningAccess reports the school
        // as preparing while schoolRefreshing is true.
        learning.invalidateContext()
        val active = preferences.accounts.firstOrNull { it.id == preferences.activeAccount }
        val lease = accountSession.current()
        val loadGeneration = accountGeneration
        try {
            if (active == null || !active.canSync || lease == null) {
                schoolError = "未登录数字信工，请先在账号管理中登录并验证"
                return false
            }
            // Network is off the preferences lock. The active generation and
            // session owner must still match when the merged result lands.
            val result = schoolAccess.query(freshLoginFor ?: retryKey) { client ->
                SchoolAcademicApi.courses(client, selected)
            }
            MandatoryUpdates.businessDataSucceeded()
            // An account change during the network call drops the result before any storage work.
            if (accountGeneration != loadGeneration) return false
            preferencesLock.withLock {
                data class Merge(val effective: List<Course>, val pending: List<Course>?)

                val base = preferences
                // Example: the semester is confirmed and the stored term is T1. A fetch returns T2
                // with a start date, so the start is adopted. If the semester was never confirmed,
                // any fetched start date is adopted and marked confirmed.
                val changedWeek = result.semesterStart != null &&
                    (!base.semesterConfirmed || base.schoolTerms[active.id].let { it != null && it != result.term })
                // Persist this account's fetched term.
                val updatedTerms = base.schoolTerms + (active.id to result.term)
                // Adopt the fetched semester start only when the week anchor changed.
                val updatedWeekAnchor = if (changedWeek) requireNotNull(result.semesterStart) else base.semester
                val updatedPreferences = base.copy(
                    semester = updatedWeekAnchor,
                    semesterConfirmed = base.semesterConfirmed || changedWeek, schoolTerms = updatedTerms
                )
                // The target scope comes from the updated preferences, so a new term gets its own
                // keys rather than overwriting the old term's timetable.
                val target = courseScope(updatedPreferences)
                val savedAt = System.currentTimeMillis()
                // Merge both keyed scopes inside one storage transaction. `courses`
                // follows the fetched timetable unless it was edited locally; a
                // conflicting edit leaves the fetched timetable pending.
                val merge = withContext(Dispatchers.IO) {
                    accountSession.ifCurrent(lease) {
                        store().transaction {
                            val previousTimetable = store().read("school_courses", target)?.let(CourseJson::decode).orEmpty()
                            // A missing term-scoped timetable is seeded from the plain account key
                            // only when this account had no stored term yet. That covers the first
                            // switch to term-scoped keys.
                            val currentTimetable = store().read("courses", target)?.let(CourseJson::decode)
                                // Seed only a missing timetable, and only while this account has no stored term.
                                ?: if (base.schoolTerms[active.id] == null) {
                                    // Inherit the courses kept under the active account key.
                                    store().read("courses", base.activeAccount)?.let(CourseJson::decode).orEmpty()
                                } else {
                                    emptyList()
                                }
                            val incoming = result.courses.sortedBy { it.id }
                            // This compares the last download P, the current timetable C and the
                            // new one I. With P=A, C=A, I=B there is no conflict and B is used.
                            // With P=A, C=A′, I=B, a conflict keeps A′ and stores B as pending.
                            // With P=A, C=A′, I=A, A′ is kept. With P=A, C=B, I=B, B is used.
                            val changedSchoolCourses =
                                incoming != previousTimetable && currentTimetable != previousTimetable && currentTimetable != incoming
                            val effectiveCourses = if (!changedSchoolCourses && incoming != previousTimetable) incoming else currentTimetable
                            store().write("courses", target, CourseJson.encode(effectiveCourses))
                            // On a conflict, school_courses is left unchanged, so the same local
                            // edit is still compared against the old download on the next sync.
                            if (changedSchoolCourses) store().write("pending_courses", target, CourseJson.encode(incoming))
                            else {
                                store().write("school_courses", target, CourseJson.encode(incoming))
                                store().delete("pending_courses", target)
                            }
                            store().write("jobs", "course-update-$target", savedAt.toString())
                            // Preferences go into the same transaction, so the new term and
                            // semester are saved together with the courses.
                            store().write("preferences", json = PreferencesJson.encode(updatedPreferences))
                            Merge(effectiveCourses, incoming.takeIf { changedSchoolCourses })
                        }
                    }
                }
                // A null merge means the lease lost ownership during the write, and nothing is
                // applied. The preferences update is applied even if the generation moved. The
                // visible timetable is applied only when it has not.
                if (merge != null) {
                    preferences = updatedPreferences
                    if (accountGeneration == loadGeneration) {
                        courses = merge.effective
                        pendingCourses = merge.pending
                        lastCourseUpdate = savedAt
                        schoolCachesLoading = false
                        schoolYears = result.years
                        schoolError = ""
                    }
                }
            }
            return accountGeneration == loadGeneration
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (accountGeneration == loadGeneration) schoolError = (e as? CampusApiException)?.message ?: "学校课表格式变化或查询失败，原课表已保留"
            return false
        } finally {
            schoolRefreshing = false
            schoolLock.unlock()
            // This runs on every exit path, including failures and early returns, so learning is
            // refreshed whenever a learning account exists and includeLearning is set.
            if (includeLearning && learning.account != null) learning.refresh()
        }
    }

    /**
     * The key is the account id plus the term key. Without a term it uses the summary's "学年" value
     * Y as "Y-all", or else "all". Example: account a1 with no term and no year gives "a1|all".
     */
    internal fun academicArchive(account: String, snapshot: AcademicSnapshot): String =
        // Without a term, fall back to the academic year from the summary.
        "$account|${snapshot.term?.key ?: "${snapshot.summary.firstOrNull { it.first == "学年" }?.second?.let { "$it-all" } ?: "all"}"}"

    /**
     * Downloads one academic service for the active account under that service's lock and stores it
     * in its archive; it also becomes the visible copy when [updateVisible] is set, nothing is shown
     * yet, or the shown term is the downloaded one.
     */
    suspend fun syncAcademic(
        service: String,
        term: SchoolTerm? = null,
        allSemesters: Boolean = false,
        updateVisible: Boolean = true,
        showErrors: Boolean = true,
    ): Boolean {
        data class Commit(val snapshot: AcademicSnapshot, val changed: List<AcademicItem>)

        if (managingAccounts) return false
        val lock = academicLocks[service] ?: return false
        if (!lock.tryLock()) return false
        academicLoading = academicLoading + service
        val account = preferences.accounts.firstOrNull { it.id == preferences.activeAccount }
        val session = accountSession.current()
        val generation = accountGeneration
        try {
            if (account == null || !account.canSync || session == null) {
                academicErrors = academicErrors + (service to "请先在账号管理中登录并验证数字信工账号")
                return false
            }
            val fresh = schoolAccess.query { client -> AcademicRecordsApi.query(service, client, term, allSemesters) }
            if (generation != accountGeneration) return false
            val table = AcademicServices.tables.getValue(service)
            val archiveKey = academicArchive(account.id, fresh)
            // With updateVisible true, or when nothing is shown yet, the download is always
            // published. Otherwise it is published only when the shown snapshot has the same term.
            // A download for a different term only fills the archive.
            val current = if (updateVisible) null else academicRecords[service]
            val publish = current == null || current.term == fresh.term
            val committed = withContext(Dispatchers.IO) {
                accountSession.ifCurrent(session) {
                    store().transaction {
                        val cached = store().read(table, archiveKey)?.let(AcademicRecordsJson::decode)
                        val cachedItems = cached?.items?.associateBy { it.id }.orEmpty()
                        // Changed items are new ids or items whose fields differ from the archive.
                        // With no archive yet the list is empty, so the first download raises no
                        // notification.
                        val changed = cached?.let { _ -> fresh.items.filter { cachedItems[it.id]?.fields != it.fields } }.orEmpty()
                        val marked = fresh.copy(items = fresh.items.map { item ->
                            val old = cachedItems[item.id]
                            // isNew stays true once set, until markAcademicRead clears it. On a
                            // first download no item is marked new.
                            item.copy(isNew = old?.isNew == true || cached != null && old?.fields != item.fields)
                        })
                        store().write(table, archiveKey, AcademicRecordsJson.encode(marked))
                        if (publish) {
                            // The visible copy is stored under the plain account id, which
                            // loadCaches reads for each service table.
                            store().write(table, account.id, AcademicRecordsJson.encode(marked))
                        }
                        Commit(marked, changed)
                    }
                }
            }
            // The result is dropped if the session moved during the write, which makes committed
            // null, or if the generation changed afterwards.
            committed?.takeIf { generation == accountGeneration }?.also { result ->
                MandatoryUpdates.businessDataSucceeded()
                if (publish) academicRecords = academicRecords + (service to result.snapshot)
                academicErrors = academicErrors - service
                val grades = service == "grades" && preferences.gradeNotifications
                val exams = service == "exam" && preferences.examNotifications
                if ((grades || exams) && result.changed.isNotEmpty()) {
                    CampusNotifications.send(
                        context,
                        if (grades) "grades" else "exams",
                        if (grades) "成绩有更新" else "考试安排有更新",
                        "${result.changed.first().title}${if (result.changed.size > 1) "等${result.changed.size}门课程" else ""}有新信息，请进入 App 查看",
                        if (grades) 104 else 105,
                    )
                }
            }
            return generation == accountGeneration && committed != null
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            if (generation == accountGeneration) {
                academicErrors = academicErrors + (service to ((cause as? CampusApiException)?.message ?: "学校数据格式变化或请求失败，旧数据已保留"))
            }
            return false
        } finally {
            academicLoading = academicLoading - service
            lock.unlock()
        }
    }


    /**
     * Holding the service's lock keeps this from interleaving with a sync of the same service. A
     * failed write leaves the items marked new.
     */
    fun markAcademicRead(service: String, expectedAccount: String = preferences.activeAccount): Job = scope.launch {
        val lock = academicLocks[service] ?: return@launch
        lock.withLock {
            if (preferences.activeAccount != expectedAccount) return@withLock
            val snapshot = academicRecords[service] ?: return@withLock
            val lease = accountSession.current() ?: return@withLock
            val account = preferences.activeAccount
            val generation = accountGeneration
            val next = snapshot.copy(items = snapshot.items.map { it.copy(isNew = false) })
            try {
                withContext(Dispatchers.IO) {
                    writeAcademicRead(lease, service, account, next)
                }
                if (generation == accountGeneration && account == preferences.activeAccount) {
                    academicRecords = academicRecords + (service to next)
                }
            } catch (_: Exception) {
                tell("已读状态保存失败，可稍后重试")
            }
        }
    }

    suspend fun initializeConfigured() {
        if (initializing) return
        initializing = true
        try {
            // The check is repeated before each service because a failed or changed sync may leave
            // the account unsyncable partway through.
            fun syncable() = preferences.accounts.any { it.id == preferences.activeAccount && it.canSync }
            if (syncable()) {
                syncSchoolCourses()
                AcademicServices.names.keys.forEach { service ->
                    if (syncable()) syncAcademic(service)
                }
            }
            // Electricity and weather refresh only if a dorm or weather key is configured. That
            // refresh also re-runs the school sync by default.
            if (preferences.dorm != null || preferences.amapKey.isNotBlank()) refresh()
        } finally {
            initializing = false
        }
    }

    /**
     * Checks cache freshness first. It then throttles repeat attempts per dorm and month, queries
     * the service, and writes the result only while the dorm and generation are unchanged. It
     * returns true only when the new history has no warning.
     */
    suspend fun refreshElectricityHistory(force: Boolean): Boolean = electricityHistoryLock.withLock {
        val dorm = preferences.dorm
        val generation = electricGeneration
        var attemptKey: String? = null

        // True while the selected dorm and the electricity generation are still the ones seen at the start.
        fun current(): Boolean =
            preferences.dorm == dorm && electricGeneration == generation

        try {
            if (dorm == null) return false
            val now = System.currentTimeMillis()
            val currentMonth = YearMonth.now()
            val cached = electricityHistory
            // A cached history with a warning or pending bill details expires after five minutes, otherwise after a day.
            val cachedBroken = !cached?.warning.isNullOrBlank() ||
                cached?.months?.any { it.detailPending } == true
            // The cached months must equal the months recentBillMonths expects for this month, so
            // a month rollover forces a refetch. A negative age, from a clock set backwards,
            // counts as stale.
            val fresh = cached != null &&
                cached.months.map { it.month } == recentBillMonths(currentMonth) &&
                now - cached.updated >= 0 &&
                now - cached.updated < if (cachedBroken) 5L * 60_000L else 24L * 60L * 60_000L
            if (!force && fresh) return true
            val key = "${electricityHistoryScope(dorm)}|$currentMonth"
            if (!force) {
                val last = electricityHistoryAttempts[key]
                // Example: a failed attempt two minutes ago blocks a non-forced retry for that
                // dorm and month. After five minutes, or with force, the query runs again.
                if (last != null && now - last >= 0 && now - last < 5L * 60_000L) return false
            }
            // The attempt is recorded before the query, so a slow or failing request still counts
            // toward the five-minute throttle.
            electricityHistoryAttempts[key] = now
            attemptKey = key
            electricityHistoryRefreshing = true
            val fetched = ElectricityHistoryApi.query(dorm, cached, currentMonth)
            if (!current()) return false
            val committed = withContext(Dispatchers.IO) {
                synchronized(electricCommitLock) {
                    // The check is repeated under the monitor that update() uses for dorm changes,
                    // so a dorm switch cannot slip between the check and the write.
                    if (!current()) return@withContext false
                    store().write("electricity", electricityHistoryScope(dorm), ElectricityHistoryApi.encode(fetched))
                    true
                }
            }
            if (!committed || !current()) return false
            electricityHistory = fetched
            electricityHistoryError = fetched.warning
            MandatoryUpdates.businessDataSucceeded()
            if (fetched.months.any { it.detailPending }) {
                tell("月初具体的账单数据还没出炉，过几天再刷新一下吧")
            }
            fetched.warning.isBlank()
        } catch (e: CancellationException) {
            // A cancelled attempt is forgotten so that it does not throttle the next try.
            attemptKey?.let { electricityHistoryAttempts.remove(it) }
            throw e
        } catch (e: Exception) {
            if (current()) {
                val campus = e as? CampusApiException
                electricityHistoryError = campus?.message ?: "月度账单查询失败，旧记录已保留"
            }
            false
        } finally {
            electricityHistoryRefreshing = false
        }
    }

    /**
     * Syncs school, learning, electricity and weather in turn and counts successes and failures.
     * Results are dropped if their dorm, city, key or generation changed meanwhile. Returns true
     * if at least one part succeeded.
     */
    suspend fun refresh(
        syncWeather: Boolean = true,
        syncSchool: Boolean = true,
        syncElectric: Boolean = true,
        syncLearn: Boolean = syncSchool,
        showErrors: Boolean = true,
    ): Boolean {
        // A refresh already running makes this call return false rather than wait.
        if (!refreshLock.tryLock()) return false
        refreshing = true
        try {
            val requestedPreferences = preferences
            val failures = mutableListOf<String>()
            var successes = 0
            // These locals shadow the properties, so they keep the start-of-refresh values. The
            // checks below compare them against this@CampusRepository, which is the live value.
            val electricGeneration = electricGeneration
            val weatherGeneration = weatherGeneration
            if (syncSchool) {
                // On failure the school error text set by syncSchoolCourses becomes this part's
                // failure message.
                if (syncSchoolCourses(announce = false)) successes += 1 else failures += schoolError
            }
            if (syncLearn && learning.account != null) {
                if (learning.refresh()) successes += 1
                else failures += learning.pauseReason.ifBlank { learning.error.ifBlank { "学习通稍后重试" } }
            }
            if (syncElectric) {
                try {
                    if (requestedPreferences.dorm == null) {
                        electricityError = "未设置寝室信息"
                        failures += electricityError
                    } else {
                        val latest = withContext(Dispatchers.IO) {
                            ElectricityApi.query(requestedPreferences.dorm)
                        }
                        // Results for a dorm or generation that has since changed are dropped.
                        if (preferences.dorm == requestedPreferences.dorm && electricGeneration == this@CampusRepository.electricGeneration) {
                            withContext(Dispatchers.IO) {
                                synchronized(electricCommitLock) {
                                    // Write the cache only while this refresh still holds the newest generation.
                                    if (electricGeneration == this@CampusRepository.electricGeneration) {
                                        store().write("electricity", dormScope(requestedPreferences.dorm), ElectricityApi.encode(latest))
                                    }
                                }
                            }
                            if (preferences.dorm == requestedPreferences.dorm && electricGeneration == this@CampusRepository.electricGeneration) {
                                electricity = latest
                                electricityError = ""
                                successes += 1
                                updateWidgets()
                                MandatoryUpdates.businessDataSucceeded()
                            }
                        }
                    }
                } catch (error: Exception) {
                    electricityError = (error as? CampusApiException)?.message ?: "电费数据解析失败"
                    failures += electricityError
                }
            }
            if (syncWeather) {
                if (requestedPreferences.amapKey.isBlank()) {
                    weatherError = "未设置天气 Key"
                    failures += weatherError
                } else {
                    try {
                        val latest = withContext(Dispatchers.IO) {
                            WeatherApi.query(requestedPreferences.amapKey, requestedPreferences.cityCode)
                        }
                        if (preferences.cityCode == requestedPreferences.cityCode &&
                            preferences.amapKey == requestedPreferences.amapKey &&
                            weatherGeneration == this@CampusRepository.weatherGeneration
                        ) {
                            var snapshot = latest
                            withContext(Dispatchers.IO) {
                                synchronized(weatherCommitLock) {
                                    if (weatherGeneration == this@CampusRepository.weatherGeneration) {
                                        // An unreadable cached weather is treated as none, so the
                                        // fetch still succeeds. The cached value, the new one and
                                        // today's date go to WeatherReminders.retainHistory to
                                        // build the stored history.
                                        val cached = runCatching {
                                            store().read("weather", weatherScope(requestedPreferences))?.let(WeatherApi::decode)
                                        }.getOrNull()
                                        snapshot = latest.copy(
                                            history = WeatherReminders.retainHistory(cached, latest, LocalDate.now())
                                        )
                                        store().write("weather", weatherScope(requestedPreferences), WeatherApi.encode(snapshot))
                                    }
                                }
                            }
                            if (preferences.cityCode == requestedPreferences.cityCode &&
                                preferences.amapKey == requestedPreferences.amapKey &&
                                weatherGeneration == this@CampusRepository.weatherGeneration
                            ) {
                                weather = snapshot
                                weatherError = ""
                                successes += 1
                                MandatoryUpdates.businessDataSucceeded()
                            }
                        }
                    } catch (error: Exception) {
                        weatherError = (error as? CampusApiException)?.message ?: "天气数据解析失败"
                        failures += weatherError
                    }
                }
            }
            // Example: one success with the failure "未设置天气 Key" gives a partial-success message.
            // No successes lists every failure.
            val message = when {
                successes > 0 && failures.isEmpty() -> "更新数据成功"
                successes > 0 -> "部分更新成功：${failures.joinToString("；")}"
                else -> "更新失败：${failures.joinToString("；")}"
            }
            if (showErrors) tell(message)
            return successes > 0
        } finally {
            refreshing = false
            refreshLock.unlock()
        }
    }

    fun stopAi() { aiJob?.cancel() }

    /**
     * Returns false when busy, while chat is clearing, for blank text or with no key. Otherwise it
     * appends the user message and an empty streaming placeholder and starts the stream.
     */
    fun ask(text: String): Boolean {
        if (aiBusy || chatClearing || text.isBlank()) return false
        val snapshot = preferences
        if (snapshot.deepSeekKey.isBlank()) {
            tell("请先在 Key 管理中填写 DeepSeek Key")
            return false
        }
        // 每次流式生成都绑定当前清空代。清空历史后哪怕网络请求还在返回，也不能把这次无效上下文
        // 重新写入用户刚刚确认删除的聊天记录。
        val generation = chatGeneration
        val current = ChatContext.currentCourse(snapshot, courses, LocalDateTime.now())
        // The history sent onward has the user message but not the placeholder. The placeholder
        // exists only in the visible list.
        val history = messages + ChatMessage("user", text)
        val placeholder = ChatMessage("assistant", "", status = "streaming")
        messages = history + placeholder
        aiBusy = true
        // The job is kept so stopAi can cancel it. The streaming work runs in the five-argument
        // ask overload.
        aiJob = scope.launch { ask(generation, snapshot, history, current, placeholder) }
        return true
    }

    /**
     * The generation is checked under chatCommitLock, so a save from a cleared conversation cannot
     * write messages back after the clear.
     */
    internal fun saveChat(generation: Long) = synchronized(chatCommitLock) {
        if (generation == chatGeneration) store().write("chat", json = ChatJson.encode(messages))
    }

    // 存储统计在 IO 线程进行，避免扫描文件阻塞主线程。
    suspend fun dataStorageSizes(): Map<String, Long> {
        val snapshot = preferences
        val learningAccountId = learning.account?.id
        return withContext(Dispatchers.IO) {
            val queue = store()
            buildMap {
                put("temporary", AppCacheCleaner.bytes(context, snapshot))
                // The courses total adds the three course tables under the plain account key plus
                // the update-time marker under that key.
                put("courses", listOf("courses", "school_courses", "pending_courses").sumOf { queue.payloadBytes(it, snapshot.activeAccount, true) } +
                    queue.payloadBytes("jobs", "course-update-${snapshot.activeAccount}", true))
                // Learning size counts only the current learning account's stored items, and is 0
                // without one.
                put("learning", learningAccountId?.let { queue.payloadBytes("chaoxing", "items:$it", true) } ?: 0L)
                put("electricity", snapshot.dorm?.let {
                    queue.payloadBytes("electricity", dormScope(it)) +
                        queue.payloadBytes("electricity", electricityHistoryScope(it))
                } ?: 0L)
                put("weather", queue.payloadBytes("weather", weatherScope(snapshot)))
                put("chat", queue.payloadBytes("chat"))
                AcademicServices.tables.forEach { (dataKey, table) ->
                    put(dataKey, queue.payloadBytes(table, snapshot.activeAccount, true))
                }
            }
        }
    }

    fun clearData(kind: String) = scope.launch { clearDataCache(kind) }

    /**
     * Returns the stored value for the key in the jobs table, or null when none is stored.
     */
    suspend fun jobMarker(key: String) = withContext(Dispatchers.IO) { store().read("jobs", key) }
    suspend fun markJob(key: String, value: String) { withContext(Dispatchers.IO) { store().write("jobs", key, value) } }

    var currentSetupStep by mutableStateOf<QuickSetupStep?>(null)
    /**
     * A version of 1 or higher counts as accepted. nextOnboarding stays on step 0 until it is.
     */
    val disclaimerAccepted: Boolean get() = preferences.appDisclaimerVersion >= 1
    /**
     * Assigning true counts one more login request and false one fewer, so this property follows
     * loginRequests rather than storing its own value.
     */
    internal var schoolLoginBusy: Boolean
        get() = loginBusy
        set(value) = setSchoolLoginBusy(value)

    fun updatePreferences(transform: (Preferences) -> Preferences): Job = update(transform)
    fun clearRequestedPage() { requestedPage = null }
    fun updateVisibleScreen(preferences: Preferences, tab: Int, subPage: String, selected: Course?) =
        RequestDiagnostics.setMainScreen(loaded, preferences.onboardingStep < 6, subPage, tab, selected != null)
    suspend fun onLaunch(context: Context) = startupSync(this, preferences, context)
    suspend fun checkAnnouncements(context: Context, preferences: Preferences) = announcementCheck(this, preferences, context)
    fun onPermissionResult(granted: Boolean) = tell(if (granted) "通知权限已开启" else "未开启通知，可稍后到系统设置调整")
    fun onPageOpened(context: Context, preferences: Preferences, route: String) = used(route)
    suspend fun refresh(context: Context) = reminderScheduling(this, context)
    suspend fun refreshWeather(preferences: Preferences = this.preferences, context: Context = this.context) = CampusJobs.refreshWeather(this)
    suspend fun refreshElectricity() = cn.lorreza.lightxgbeta.ui.refreshElectricity(this)
    suspend fun refreshSchool() = syncSchoolCourses()
    suspend fun sync() = syncSchoolCourses()
    suspend fun refreshAll() = initializeConfigured()
    fun rank(id: String) = preferences.usage[id] ?: 0
    fun togglePinned(id: String) = pin(id)
    fun isPinned(id: String) = id in preferences.pins
    fun saveLifeConfig(config: LifeConfig) = update { it.copy(lifeState = config.json.toString()) }
    /**
     * A non-blank attachment is added after a blank line. ask then applies the same busy, blank
     * and key checks.
     */
    fun send(text: String, attachment: String) = ask(if (attachment.isBlank()) text else "$text\n\n$attachment")
    fun setTodoFilter(courseId: String, filter: TodoFilter) = learning.choose(filter)
    fun finishWelcomeExplore() = update { it.copy(welcomeExplorePending = false) }
    /**
     * Both counts are read at call time, and a missing pending list counts as 0.
     */
    fun pendingCoursesSummary() = "下载课表有 ${pendingCourses?.size ?: 0} 门课程，当前课表有 ${courses.size} 门课程"
    fun applyPendingCourses() = resolveCourseConflict(true)
    fun discardPendingCourses() = resolveCourseConflict(false)
    /**
     * Example: step 0 without the disclaimer stays 0. Step 4 goes to 5, and 5 stays 5, because
     * only finishOnboarding sets step 6, the value updateVisibleScreen treats as done.
     */
    fun nextOnboarding() = update { if (it.onboardingStep == 0 && it.appDisclaimerVersion < 1) it else it.copy(onboardingStep = (it.onboardingStep + 1).coerceAtMost(5)) }
    fun previousOnboarding() = update { it.copy(onboardingStep = (it.onboardingStep - 1).coerceAtLeast(0)) }
    /**
     * After step 6 is saved, a full initial sync starts through initializeConfigured.
     */
    fun finishOnboarding() = update({ it.copy(onboardingStep = 6, welcomeExplorePending = true) }) { scope.launch { refreshAll() } }
    fun updateSemester(semester: String) {
        // The stored semester must parse as an ISO date (the Now tab and the alarms parse it).
        if (runCatching { LocalDate.parse(semester) }.isFailure) tell("学期日期格式不正确，请按 2026-09-07 填写，原设置已保留")
        else update { it.copy(semester = semester, semesterConfirmed = true) }
    }
    /**
     * Each setter saves one switch through update(), so the change is written to storage before it
     * shows.
     */
    fun setBackgroundEnabled(enabled: Boolean) = update { it.copy(backgroundEnabled = enabled) }
    fun setClassNotifications(enabled: Boolean) = update { it.copy(classNotifications = enabled) }
    fun setClassReminderMinutes(minutes: Int) = update { it.copy(classReminderMinutes = minutes) }
    fun setExamNotifications(enabled: Boolean) = update { it.copy(examNotifications = enabled) }
    fun setGradeNotifications(enabled: Boolean) = update { it.copy(gradeNotifications = enabled) }
    fun setHomeworkNotifications(enabled: Boolean) = update { it.copy(homeworkNotifications = enabled) }
    fun setElectricityNotifications(enabled: Boolean) = update { it.copy(electricityNotifications = enabled) }
    fun setLaundryNotifications(enabled: Boolean) = update { it.copy(laundryNotifications = enabled) }
    fun setWeatherNotifications(enabled: Boolean) = update { it.copy(weatherNotifications = enabled) }
    fun setLoginNotifications(enabled: Boolean) = update { it.copy(loginNotifications = enabled) }
}
