package cn.lorreza.lightxgbeta.data

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.lorreza.lightxgbeta.domain.LearningCourseScope
import cn.lorreza.lightxgbeta.domain.LearningCourseSummary
import cn.lorreza.lightxgbeta.domain.LearningTodo
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.TodoCompletion
import cn.lorreza.lightxgbeta.domain.TodoFilter
import cn.lorreza.lightxgbeta.domain.TodoKind
import cn.lorreza.lightxgbeta.domain.TodoSort
import cn.lorreza.lightxgbeta.domain.learningTerm
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习通账号、协议同意、待办同步与人工验证。账号与待办加密保存在 CampusStorage 的 chaoxing 表：
 * "accounts" 保存账号列表，"items:<账号>" 保存该账号的待办快照。
 */
class LearningRepository(
    internal val context: Application,
    private val scope: CoroutineScope,
    private val preferences: () -> Preferences,
    private val learningAccess: () -> LearningAccess,
    private val changed: () -> Unit,
    internal val store: () -> CampusStorage = { throw IllegalStateException("本地存储暂不可用") },
) {
    data class SyncCheckpoint(
        val account: String,
        val epoch: Long,
        val selection: LearningCourseScope,
        val groups: Set<String>,
    )

    var accounts by mutableStateOf<List<LearningAccount>>(emptyList())
        internal set
    var active by mutableStateOf("")
        internal set
    val account: LearningAccount? get() = accounts.firstOrNull { it.id == active }
    var verification by mutableStateOf<LearningVerificationRequest?>(null)
        internal set
    var error by mutableStateOf("")
        internal set
    var syncStatus by mutableStateOf("")
        internal set
    var pauseReason by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var items by mutableStateOf<List<LearningTodo>>(emptyList())
        private set
    var courseIndex by mutableStateOf<List<LearningCourseSummary>>(emptyList())
        private set
    var updated by mutableStateOf(0L)
        private set
    var termsAccepted by mutableStateOf(false)
        private set
    /** 等待用户确认学习通协议时为 true，由 [answerConsent] 作答。 */
    var consentPending by mutableStateOf(false)
        private set
    var loginDiagnostics by mutableStateOf("")
        private set
    /** 当前待办快照完整同步时的课表范围，与现在的范围一致才算本学期快照。 */
    private var snapshotKey by mutableStateOf("")
    val hasCurrentSnapshot: Boolean
        get() = account != null && snapshotKey.isNotEmpty() && snapshotKey == learningAccess().context?.key

    internal val commit = Mutex()
    internal var generation = 0L
    internal var checkpoint: SyncCheckpoint? = null
    /** Every stop, account change or new round moves the epoch, so older rounds drop their results. */
    @Volatile private var epoch = 0L
    private var syncJob: Deferred<Boolean>? = null
    @Volatile private var activeClient: LearningClient? = null
    private var consentAction: (suspend () -> Unit)? = null

    fun access(): LearningAccess = learningAccess()

    suspend fun load() {
        val saved = withContext(Dispatchers.IO) { store().read("chaoxing", "accounts") }?.let(::JSONObject)
        commit.withLock {
            accounts = saved?.optJSONArray("accounts")?.let { array -> (0 until array.length()).map { decodeAccount(array.getJSONObject(it)) } }.orEmpty()
            active = saved?.optString("active").orEmpty().takeIf { id -> accounts.any { it.id == id } } ?: accounts.firstOrNull()?.id.orEmpty()
            termsAccepted = saved?.optBoolean("termsAccepted") == true
            verification = null
            loadItems()
        }
    }

    internal suspend fun saveAccounts() {
        val payload = accountsJson(accounts, active, termsAccepted)
        withContext(Dispatchers.IO) { store().write("chaoxing", "accounts", payload) }
    }

    internal suspend fun loadItems() {
        val id = active
        val snapshot = if (id.isEmpty()) null else withContext(Dispatchers.IO) { store().read("chaoxing", "items:$id") }?.let(::JSONObject)
        if (id != active) return
        items = snapshot?.optJSONArray("items")?.let { array -> (0 until array.length()).map { decodeTodo(array.getJSONObject(it)) } }.orEmpty()
        courseIndex = snapshot?.optJSONArray("courses")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it).let { course -> LearningCourseSummary(course.getString("id"), course.getString("classId"), course.getString("name")) } }
        }.orEmpty()
        updated = snapshot?.optLong("updated") ?: 0L
        snapshotKey = snapshot?.optString("key").orEmpty()
        changed()
    }

    fun add(username: String, password: String): Job = scope.launch { launchGuarded { addAccount(username, password) } }

    fun requestConsent(action: suspend () -> Unit) {
        consentAction = action
        consentPending = true
    }

    /** 同意后记住选择并继续被拦下的操作；不同意时什么也不保存。 */
    fun answerConsent(accepted: Boolean): Job = scope.launch {
        val action = consentAction
        consentAction = null
        consentPending = false
        if (!accepted) return@launch
        launchGuarded {
            commit.withLock {
                termsAccepted = true
                saveAccounts()
            }
            action?.invoke()
        }
    }

    fun choose(filter: TodoFilter): Job = scope.launch { launchGuarded { updateAccount(active) { it.copy(filter = filter) } } }

    /** 退出一个学习通账号：清除它的官网登录状态、本机待办和提醒记录。 */
    fun remove(id: String): Job = scope.launch {
        launchGuarded {
            if (id == active) stopSync()
            LearningLoginSession.forget(id, store)
            commit.withLock {
                withContext(Dispatchers.IO) { removeStoredItems(id) }
                accounts = accounts.filterNot { it.id == id }
                if (active == id || accounts.none { it.id == active }) {
                    active = accounts.firstOrNull()?.id.orEmpty()
                    generation += 1L
                    checkpoint = null
                    verification = null
                    error = ""
                    pauseReason = ""
                }
                saveAccounts()
                loadItems()
            }
        }
    }

    suspend fun refresh(force: Boolean = false): Boolean {
        val running = syncJob?.takeIf { it.isActive } ?: scope.async { sync(force) }.also { syncJob = it }
        return try {
            running.await()
        } catch (stopped: CancellationException) {
            // A stopped round reports failure; the caller's own cancellation still propagates.
            currentCoroutineContext().ensureActive()
            false
        }
    }

    suspend fun stopSync() {
        epoch += 1
        activeClient?.let { cancelLearningClient(it) }
        syncJob?.cancelAndJoin()
    }

    suspend fun <T> withAccountChange(block: suspend () -> T): T = commit.withLock { block() }

    fun invalidateContext(cancelRunningSync: Boolean = false) {
        checkpoint = null
        if (cancelRunningSync) {
            epoch += 1
            activeClient?.cancel()
        }
    }

    fun reloadContext() = invalidateContext()

    /** Runs inside the caller's storage transaction, so the accounts and their data go together. */
    internal fun clearAccountsInStorage(store: CampusStorage) {
        accounts.forEach {
            store.deleteFamily("chaoxing", "items:${it.id}")
            store.deleteFamily("jobs", "learning-reminder:${it.id}")
        }
        store.write("chaoxing", "accounts", accountsJson(emptyList(), "", termsAccepted))
        store.write("chaoxing", "official-login-owner-v2", "")
    }

    internal fun clearAccountsInMemory() {
        epoch += 1
        generation += 1L
        activeClient?.cancel()
        accounts = emptyList()
        active = ""
        items = emptyList()
        courseIndex = emptyList()
        updated = 0L
        snapshotKey = ""
        checkpoint = null
        verification = null
        error = ""
        syncStatus = ""
        pauseReason = ""
        changed()
    }

    suspend fun clearCache() {
        stopSync()
        val id = active.ifEmpty { return }
        withContext(Dispatchers.IO) { removeStoredItems(id) }
        items = emptyList()
        courseIndex = emptyList()
        updated = 0L
        snapshotKey = ""
        checkpoint = null
        changed()
    }

    internal fun refreshRoundCurrent(account: LearningAccount, syncContext: LearningSyncContext, epoch: Long): Boolean =
        epoch == this.epoch && active == account.id && accounts.any { it.id == account.id } &&
            learningAccess().context == syncContext

    internal fun refreshRoundCheckIdentity(expectedUid: String, browser: LearningLoginSession.Lease?) {
        if (browser != null && browser.identity() != expectedUid) throw LearningAccountMismatch()
    }

    /** 把一批列表结果并入待办：覆盖到的分组整体替换，其余分组（含往期）保留。 */
    internal suspend fun applyResult(accountId: String, client: LearningClient, result: LearningResult, current: () -> Boolean) {
        if (!current() || accountId != active) return
        val previous = items.associateBy { it.id }
        val next = items.filterNot { group(it) in result.covered } + result.items.map { item ->
            previous[item.id]?.let { old ->
                item.copy(
                    deadline = item.deadline ?: old.deadline,
                    availableFrom = old.availableFrom,
                    availabilityUpdated = old.availabilityUpdated,
                    linkedSchoolCourseId = old.linkedSchoolCourseId,
                    expiredObservedAt = if (item.expiredBySource) old.expiredObservedAt ?: item.expiredObservedAt else null,
                )
            } ?: item
        }
        writeSnapshot(accountId, next, courseIndex, updated, snapshotKey)
        if (!current() || accountId != active) return
        items = next
        loginDiagnostics = client.diagnostics()
        changed()
    }

    private suspend fun sync(force: Boolean): Boolean {
        val account = account ?: return false
        val access = access()
        val syncContext = access.context
        if (syncContext == null) {
            pauseReason = access.reason
            syncStatus = access.reason
            return false
        }
        if (!termsAccepted) {
            pauseReason = "尚未同意学习通协议"
            return false
        }
        if (account.cooldownUntil > System.currentTimeMillis()) {
            pauseReason = "学习通访问过于频繁，${clock(account.cooldownUntil)} 后再试"
            return false
        }
        if (!force && (account.verificationNeeded || verification?.account == account.id)) {
            pauseReason = "学习通需要验证，请先完成官网验证"
            return false
        }
        val round = ++epoch
        val clientRef = Ref.ObjectRef<LearningClient>()
        clientRef.element = LearningClient()
        val client = clientRef.element
        activeClient = client
        busy = true
        error = ""
        pauseReason = ""
        syncStatus = "正在连接学习通…"
        try {
            awaitLoginSessionHidden()
            val browser = LearningLoginSession.activate(context, account.id, store)
            client.browser = browser
            client.userAgent = LearningApi.currentUserAgent
            client.beginTrace()
            val roundCurrent = RefreshRoundCurrentCheck(account, syncContext, this, round)
            client.checkActive = { if (!roundCurrent()) throw CancellationException("学习通同步已停止") }
            val courses = try {
                withContext(Dispatchers.IO) { loadCourses(client) }
            } catch (verify: LearningVerification) {
                if (verify.interactive) throw verify
                syncStatus = "正在通过学习通官网登录…"
                runLogin(browser, account.username, account.password, termsAccepted)
                completeCourseRedirect(browser)
                withContext(Dispatchers.IO) { loadCoursesAgain(client) }
            }
            val uid = browser.identity() ?: throw LearningVerification(LearningApi.LOGIN, true, null, "login")
            if (account.identity.isNotBlank() && account.identity != uid) throw LearningAccountMismatch()
            if (!roundCurrent()) return false
            updateAccount(account.id) { it.copy(identity = uid, verificationNeeded = false, lastVerifiedAt = System.currentTimeMillis()) }
            verification = null
            courseIndex = courses.map { LearningCourseSummary(it.id, it.classId, it.name) }
            val selection = syncContext.courseScopes
            val selected = courses.filter { selection.matches(it.name) }
            // An interrupted round of the same account and course range resumes after its finished groups.
            val completed = checkpoint?.takeIf { it.account == account.id && it.selection == selection }?.groups.orEmpty().toMutableSet()
            syncStatus = "后台同步课程 0 / ${selected.size} · 历史课程已跳过"
            val result = withContext(Dispatchers.IO) {
                readListsForRound(clientRef, selected, completed, account, round, selection, uid, browser, syncContext)
            }
            refreshRoundCheckIdentity(uid, browser)
            val finalCheck = RefreshRoundCurrentCheckAgain(account, syncContext, this, round)
            applyResult(account.id, client, result, finalCheck)
            loadAvailability(clientRef, syncContext, finalCheck)
            if (!finalCheck()) return false
            updated = System.currentTimeMillis()
            snapshotKey = syncContext.key
            writeSnapshot(account.id, items, courseIndex, updated, snapshotKey)
            checkpoint = null
            syncStatus = result.warnings.joinToString("；").ifBlank { "学习通待办已同步" }
            return true
        } catch (stopped: CancellationException) {
            throw stopped
        } catch (verify: LearningVerification) {
            updateAccount(account.id) { it.copy(verificationNeeded = true) }
            verification = LearningVerificationRequest(account.id, verify.destination, verify.reason, client.diagnostics())
            pauseReason = "学习通需要验证，请先完成官网验证"
            syncStatus = pauseReason
            return false
        } catch (limited: LearningRateLimit) {
            updateAccount(account.id) { it.copy(cooldownUntil = limited.retryAt) }
            pauseReason = "学习通访问过于频繁，${clock(limited.retryAt)} 后再试"
            syncStatus = pauseReason
            return false
        } catch (mismatch: LearningAccountMismatch) {
            updateAccount(account.id) { it.copy(verificationNeeded = true) }
            error = "学习通登录的账号与保存的账号不一致，请重新验证"
            return false
        } catch (failure: Exception) {
            client.report(failure)
            error = when (failure) {
                is LearningLoginFailure, is LearningFormat -> failure.message.orEmpty().ifBlank { "学习通页面格式暂时无法识别，旧数据已保留" }
                else -> "学习通暂时无法连接，请稍后重试"
            }
            syncStatus = error
            return false
        } finally {
            loginDiagnostics = client.diagnostics()
            idleLearningBrowser(clientRef)
            if (activeClient === client) activeClient = null
            busy = false
            changed()
        }
    }

    /** 读取本学期未完成作业的作答时间；读不到的保持原样，下次同步再试。 */
    private suspend fun loadAvailability(client: Ref.ObjectRef<LearningClient>, syncContext: LearningSyncContext, current: () -> Boolean) {
        val term = learningTerm(preferences(), syncContext.courses)
        val start = term.start ?: return
        val end = term.end ?: return
        items.filter {
            it.kind == TodoKind.WORK && it.completion == TodoCompletion.OPEN && it.availabilityUpdated == 0L && term.history(it) == false
        }.forEach { row ->
            val found = try {
                withContext(Dispatchers.IO) { loadWorkAvailability(client, row, start, end) }
            } catch (verify: LearningVerification) {
                throw verify
            } catch (limited: LearningRateLimit) {
                throw limited
            } catch (stopped: CancellationException) {
                throw stopped
            } catch (_: Exception) {
                return@forEach
            }
            if (!current()) return
            items = items.map {
                if (it.id != row.id) it
                else it.copy(availableFrom = found?.start, deadline = it.deadline ?: found?.end, availabilityUpdated = System.currentTimeMillis())
            }
        }
    }

    suspend fun browserForVerification(account: String): LearningLoginSession.Lease {
        val saved = accounts.firstOrNull { it.id == account } ?: throw IllegalStateException("学习通账号已不存在")
        stopSync()
        val lease = LearningLoginSession.activate(context, account, store)
        LearningLoginSession.prepare(lease, saved.username, saved.password, termsAccepted)
        return lease
    }

    /** 用户在官网页面完成登录后，确认课程接口已能用这份网页会话读取。 */
    suspend fun confirmBrowserLogin(account: String): Boolean {
        val saved = accounts.firstOrNull { it.id == account } ?: run {
            error = "学习通账号已不存在"
            return false
        }
        val lease = LearningLoginSession.activate(context, account, store)
        val client = LearningClient().apply {
            browser = lease
            userAgent = LearningApi.currentUserAgent
        }
        try {
            if (!completeCourseRedirect(lease)) {
                error = "尚未检测到学习通登录，请先在官网完成登录"
                return false
            }
            withContext(Dispatchers.IO) { loadCoursesForVerification(client) }
            val uid = lease.identity() ?: throw LearningVerification()
            if (saved.identity.isNotBlank() && saved.identity != uid) throw LearningAccountMismatch()
            flushCookies(lease)
            updateAccount(account) { it.copy(identity = uid, verificationNeeded = false, lastVerifiedAt = System.currentTimeMillis()) }
            verification = null
            error = ""
            pauseReason = ""
            scope.launch { refresh(true) }
            return true
        } catch (stopped: CancellationException) {
            throw stopped
        } catch (verify: LearningVerification) {
            error = "学习通仍需在官网完成登录或验证"
        } catch (mismatch: LearningAccountMismatch) {
            error = "学习通登录的账号与保存的账号不一致，请使用该账号登录"
        } catch (limited: LearningRateLimit) {
            updateAccount(account) { it.copy(cooldownUntil = limited.retryAt) }
            error = "学习通访问过于频繁，${clock(limited.retryAt)} 后再试"
        } catch (failure: Exception) {
            client.report(failure)
            error = (failure as? LearningFormat)?.message ?: "学习通暂时无法连接，请稍后重试"
        } finally {
            loginDiagnostics = client.diagnostics()
            cancelVerificationClient(client)
        }
        return false
    }

    /** 开发者身份核对：用当前网页会话读取课程，并确认会话身份仍是已验证的账号。 */
    suspend fun verifyDeveloperSession(): Boolean {
        val saved = account ?: return false
        if (!termsAccepted || saved.identity.isBlank()) return false
        val lease = LearningLoginSession.activate(context, saved.id, store)
        val client = LearningClient().apply {
            browser = lease
            userAgent = LearningApi.currentUserAgent
        }
        return try {
            withContext(Dispatchers.IO) { loadCoursesForVerification(client) }
            lease.identity() == saved.identity
        } catch (stopped: CancellationException) {
            throw stopped
        } catch (_: Exception) {
            false
        } finally {
            cancelVerificationClient(client)
        }
    }

    fun verifyDeveloperAccess(onLoadingChanged: (Boolean) -> Unit, onResult: (Boolean) -> Unit): Job = scope.launch {
        onLoadingChanged(true)
        val valid = try {
            verifyDeveloperSession()
        } finally {
            onLoadingChanged(false)
        }
        onResult(valid)
    }

    private suspend fun updateAccount(id: String, transform: (LearningAccount) -> LearningAccount) {
        commit.withLock {
            if (accounts.none { it.id == id }) return
            accounts = accounts.map { if (it.id == id) transform(it) else it }
            saveAccounts()
        }
    }

    private suspend fun writeSnapshot(id: String, todos: List<LearningTodo>, courses: List<LearningCourseSummary>, time: Long, key: String) {
        val payload = JSONObject()
            .put("key", key)
            .put("updated", time)
            .put("courses", courses.map { JSONObject().put("id", it.id).put("classId", it.classId).put("name", it.name) }.jsonArray())
            .put("items", todos.map(::encodeTodo).jsonArray())
            .toString()
        withContext(Dispatchers.IO) { store().write("chaoxing", "items:$id", payload) }
    }

    private fun group(item: LearningTodo) = "${item.courseId}:${item.classId}:${item.kind.name}"

    private fun clock(time: Long) =
        DateTimeFormatter.ofPattern("M月d日 HH:mm").format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))

    private fun accountsJson(accounts: List<LearningAccount>, active: String, termsAccepted: Boolean) = JSONObject()
        .put("active", active)
        .put("termsAccepted", termsAccepted)
        .put("accounts", JSONArray(accounts.map {
            JSONObject()
                .put("id", it.id).put("username", it.username).put("password", it.password)
                .put("deferUntil", it.deferUntil).put("filter", it.filter.name).put("sort", it.sort.name)
                .put("verificationNeeded", it.verificationNeeded).put("cooldownUntil", it.cooldownUntil)
                .put("identity", it.identity).put("lastVerifiedAt", it.lastVerifiedAt)
        }))
        .toString()

    private fun decodeAccount(json: JSONObject) = LearningAccount(
        id = json.getString("id"),
        username = json.getString("username"),
        password = json.getString("password"),
        deferUntil = json.optLong("deferUntil"),
        filter = TodoFilter.entries.firstOrNull { it.name == json.optString("filter") } ?: TodoFilter.ALL,
        sort = TodoSort.entries.firstOrNull { it.name == json.optString("sort") } ?: TodoSort.DEADLINE,
        verificationNeeded = json.optBoolean("verificationNeeded"),
        cooldownUntil = json.optLong("cooldownUntil"),
        identity = json.optString("identity"),
        lastVerifiedAt = json.optLong("lastVerifiedAt"),
    )

    private fun encodeTodo(item: LearningTodo) = JSONObject()
        .put("id", item.id).put("courseId", item.courseId).put("classId", item.classId)
        .put("courseName", item.courseName).put("title", item.title).put("kind", item.kind.name)
        .put("completion", item.completion.name).put("url", item.url)
        .put("published", item.published).put("deadline", item.deadline)
        .put("courseStart", item.courseStart).put("courseEnd", item.courseEnd)
        .put("linkedSchoolCourseId", item.linkedSchoolCourseId).put("expiredBySource", item.expiredBySource)
        .put("expiredObservedAt", item.expiredObservedAt).put("sourceTerm", item.sourceTerm)
        .put("statusLabel", item.statusLabel).put("availableFrom", item.availableFrom)
        .put("availabilityUpdated", item.availabilityUpdated)

    private fun decodeTodo(json: JSONObject): LearningTodo {
        fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
        fun time(key: String) = if (json.isNull(key)) null else json.getLong(key)
        return LearningTodo(
            id = json.getString("id"),
            courseId = json.getString("courseId"),
            classId = json.getString("classId"),
            courseName = json.getString("courseName"),
            title = json.getString("title"),
            kind = TodoKind.valueOf(json.getString("kind")),
            completion = TodoCompletion.valueOf(json.getString("completion")),
            url = json.getString("url"),
            published = time("published"),
            deadline = time("deadline"),
            courseStart = text("courseStart"),
            courseEnd = text("courseEnd"),
            linkedSchoolCourseId = text("linkedSchoolCourseId"),
            expiredBySource = json.optBoolean("expiredBySource"),
            expiredObservedAt = time("expiredObservedAt"),
            sourceTerm = text("sourceTerm"),
            statusLabel = json.optString("statusLabel"),
            availableFrom = time("availableFrom"),
            availabilityUpdated = json.optLong("availabilityUpdated"),
        )
    }
}
