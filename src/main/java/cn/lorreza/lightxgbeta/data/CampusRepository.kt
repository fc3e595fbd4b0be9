package cn.lorreza.lightxgbeta.data

import android.app.Application
import kotlin.Lazy

class CampusRepository(application: Application) {
    private val learning: LearningRepository
    /**
     * Compose MutableState fields: reads inside composition subscribe to the value, and each write
     * schedules recomposition of the readers.
     */
    private val preferences: androidx.compose.runtime.MutableState<*>
    private val courses: androidx.compose.runtime.MutableState<*>
    private val pendingCourses: androidx.compose.runtime.MutableState<*>
    private val electricity: androidx.compose.runtime.MutableState<*>
    private val electricityHistory: androidx.compose.runtime.MutableState<*>
    private val electricityHistoryRefreshing: androidx.compose.runtime.MutableState<*>
    private val electricityHistoryError: androidx.compose.runtime.MutableState<*>
    private val weather: androidx.compose.runtime.MutableState<*>
    private val messages: androidx.compose.runtime.MutableState<*>
    private val storageError: androidx.compose.runtime.MutableState<*>
    private val loaded: androidx.compose.runtime.MutableState<*>
    private val refreshing: androidx.compose.runtime.MutableState<*>
    private val aiBusy: androidx.compose.runtime.MutableState<*>
    private val electricityError: androidx.compose.runtime.MutableState<*>
    private val weatherError: androidx.compose.runtime.MutableState<*>
    private val lastCourseUpdate: androidx.compose.runtime.MutableState<*>
    private val schoolRefreshing: androidx.compose.runtime.MutableState<*>
    private val schoolError: androidx.compose.runtime.MutableState<*>
    private val schoolYears: androidx.compose.runtime.MutableState<*>
    private val academicRecords: androidx.compose.runtime.MutableState<*>
    private val academicErrors: androidx.compose.runtime.MutableState<*>
    private val academicLoading: androidx.compose.runtime.MutableState<*>
    private val requestedPage: androidx.compose.runtime.MutableState<*>
    private val requestedAccount: androidx.compose.runtime.MutableState<*>
    private val requestedLearningAccount: androidx.compose.runtime.MutableState<*>
    internal var accountGeneration: Long = 0L
    internal var chatGeneration: Long = 0L
    internal var electricGeneration: Long = 0L
    internal var weatherGeneration: Long = 0L
    internal var chatLoaded: Boolean = false
    internal var chatClearing: Boolean = false
    internal var aiJob: kotlinx.coroutines.Job? = null
    private var loginRequests: Int = 0
    @Volatile
    private var cachedLearningContext: LearningSyncContext? = null
    /**
     * A kotlinx Mutex is not reentrant. A coroutine that already holds one of these locks and asks
     * for the same lock again suspends forever.
     */
    internal val preferencesLock: kotlinx.coroutines.sync.Mutex
    private val accountChangeLock: kotlinx.coroutines.sync.Mutex
    private val learningCleanupLock: kotlinx.coroutines.sync.Mutex
    internal val refreshLock: kotlinx.coroutines.sync.Mutex
    private val electricityHistoryLock: kotlinx.coroutines.sync.Mutex
    /**
     * ConcurrentHashMap lets several threads read and update entries without an outer lock. It
     * rejects null keys and null values.
     */
    internal val electricityHistoryAttempts: java.util.concurrent.ConcurrentHashMap<String, Long>
    private val schoolLock: kotlinx.coroutines.sync.Mutex
    private val academicLocks: Map<String, kotlinx.coroutines.sync.Mutex>
    internal val accountSession: cn.lorreza.lightxgbeta.data.account.AccountSession
    /**
     * A plain Any carries no state of its own, so these objects are useful only as monitors for
     * synchronized blocks.
     */
    internal val chatCommitLock: Any
    internal val electricCommitLock: Any
    internal val weatherCommitLock: Any
    private val loginBusy: androidx.compose.runtime.MutableState<*>
    private val initializing: androidx.compose.runtime.MutableState<*>
    private val managingAccounts: androidx.compose.runtime.MutableState<*>
    private val accountOperationStatus: androidx.compose.runtime.MutableState<*>
    private val pendingLearningCleanup: androidx.compose.runtime.MutableState<*>
    private val schoolCachesLoading: androidx.compose.runtime.MutableState<*>
    private val dataCleanupRevision: androidx.compose.runtime.MutableState<*>
    private val clearingTemporaryCache: androidx.compose.runtime.MutableState<*>
    private val resumeTick: androidx.compose.runtime.MutableState<*>
    private val appLaunchTick: androidx.compose.runtime.MutableState<*>
    private val developerEnvironmentSafe: androidx.compose.runtime.MutableState<*>
    private val developerChecking: androidx.compose.runtime.MutableState<*>
    private val context: Application
    private val scope: kotlinx.coroutines.CoroutineScope
    internal var storage: CampusStorage
    /**
     * Lazy computes its value on first access and returns that same value on every later access.
     */
    private val schoolAccess: Lazy<*>
}
