package cn.lorreza.lightxgbeta.data

import android.app.Application
import android.app.NotificationManager
import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.data.security.LocalAccountId
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.domain.learningCourseScope
import cn.lorreza.lightxgbeta.launcher.CampusWidgets
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CampusRepository internal constructor(
    private val context: Application,
    private val scope: CoroutineScope,
    private val learning: LearningRepository,
    internal val accountSession: AccountSession,
) {
    internal var electricGeneration = 0L
    internal var accountGeneration = 0L
    internal var chatLoaded = false

    @Volatile
    private var cachedLearningContext: LearningSyncContext? = null

    suspend fun checkSchoolLoginOnStart() {
        if (managingAccounts) return
        val before = preferences.activeAccount
        val generation = accountGeneration
        try {
            schoolAccess.checkAtStartup(appLaunchTick)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; it must not be reported as a
            // login error.
            throw cancelled
        } catch (reason: Exception) {
            // A failure is reported only if no account switch or re-login happened during the
            // check, so an error from the previous account never shows under the new one.
            if (generation == accountGeneration && preferences.activeAccount == before) {
                schoolError = (reason as? CampusApiException)?.message
                    ?: "学校登录态暂时无法检查，已有本地数据仍可查看"
            }
        }
    }

    internal fun updateWidgets() = CampusWidgets.update(context, preferences, electricity, storageError.isNotBlank())

    /**
     * The customer id is hashed, so the raw id never appears in the cache key: "room-" plus 64
     * lowercase hex digits.
     */
    internal fun dormScope(dorm: Dorm) = MessageDigest.getInstance("SHA-256")
        .digest(dorm.customerId.toByteArray()).joinToString("") { "%02x".format(it) }.let { "room-$it" }

    /**
     * Monthly history shares the "electricity" table and is kept apart by the "|monthly" suffix.
     */
    internal fun electricityHistoryScope(dorm: Dorm) = "${dormScope(dorm)}|monthly"

    internal fun weatherScope(value: Preferences) = "city-${value.cityCode}"

    val activeTerm: SchoolTerm?
        get() = preferences.schoolTerms[preferences.activeAccount]

    internal val learningAccess: LearningAccess
        get() {
            val current = preferences
            val account = current.activeAccount
            val termKey = current.schoolTerms[current.activeAccount]?.key.orEmpty()
            // For example, account "u1" with no known term and semester 2 gives "u1||2".
            val scope = "$account|$termKey|${current.semester}"
            // Checks run in order and the first match wins, so cleanup and account work mask the
            // later reasons.
            val unavailableReason = when {
                pendingLearningCleanup -> "网页登录状态正在清理，学习通同步暂时停用"
                managingAccounts -> accountOperationStatus.ifBlank { "正在处理账号，请稍候" }
                account == "local" ||
                    current.accounts.none { it.id == account && it.canSync } -> "请先登录数字信工账户"
                schoolCachesLoading || schoolRefreshing -> "正在准备数字信工课表，请稍候"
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

    val learningLoginAvailable: Boolean
        get() = learningAccess.context != null

    /**
     * This is "account" alone, or "account|termKey" when a term is known.
     */
    private fun courseScope(value: Preferences = preferences) =
        "${value.activeAccount}${value.schoolTerms[value.activeAccount]?.key?.let { "|$it" }.orEmpty()}"

    internal fun activateSession() {
        val userId = if (preferences.activeAccount == "local") {
            // The local account gets a name-based UUID, stable for the same installation value.
            UUID.nameUUIDFromBytes("local:${preferences.installation}".toByteArray())
        } else {
            // Other account ids must be UUID strings; otherwise this throws
            // IllegalArgumentException.
            UUID.fromString(preferences.activeAccount)
        }
        accountSession.activate(LocalAccountId(userId))
    }

    internal suspend fun loadCaches() {
        val current = preferences
        val store = store()
        // These values are snapshotted before the disk reads so the main-thread step can detect
        // concurrent changes.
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
        // Electricity from the cache is applied only while this generation is unchanged, so it
        // cannot overwrite a newer refresh.
        val readElectricityGeneration = electricGeneration
        val readElectricityHistory = cached("月度电费") {
            current.dorm?.let {
                store.read("electricity", electricityHistoryScope(it))?.let(ElectricityHistoryApi::decode)
            }
        }
        val readWeather = cached("天气") { store.read("weather", weatherScope(current))?.let(WeatherApi::decode) }
        // Chat is read once per session; null keeps the current messages.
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
            // Results are dropped when the account or school term changed while reading, because
            // they belong to the old scope.
            if (generation != accountGeneration || scope != courseScope()) return@withContext
            // Cached courses are applied only if no sync changed them during the reads; otherwise
            // the newer in-memory data wins.
            if (lastCourseUpdate == updatedBefore && courses == coursesBefore) {
                courses = readCourses
                pendingCourses = readCourseConflicts
                lastCourseUpdate = readCourseUpdated
            }
            if (readElectricityGeneration == electricGeneration) {
                electricity = readElectricity
                readElectricityHistory?.let { electricityHistory = it }
            }
            readChat?.let { messages = it; chatLoaded = true }
            readWeather?.let { weather = it }
            academicRecords = readAcademic
            schoolCachesLoading = false
            // An earlier storage error is kept rather than replaced.
            if (failures.isNotEmpty() && storageError.isBlank()) {
                storageError = "已加载可读的本地数据；${failures.joinToString("、")}未能读取"
            }
            rebindAlarms()
            updateWidgets()
            runCatching { LaunchedEffects.requestCourseRevision(context) }
        }
    }

    internal fun clearAccountView() {
        // This stays true until loadCaches finishes, so learningAccess reports that data is still
        // being prepared.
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

}
