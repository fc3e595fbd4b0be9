package cn.lorreza.lightxgbeta.data

import android.app.Application
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.ChatContext
import cn.lorreza.lightxgbeta.domain.ChatMessage
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CampusRepository(application: Application) {
    val context: Application = application
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate keeps the
     * shared chat state on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val remote = RemoteDataService()
    private val learning = LearningRepository(application)
    private var storage: CampusStorage? = null
    // 写入聊天记录前在锁内核对清空代，避免过期的回复写回已清空的历史。
    private val chatCommitLock = Any()

    private var chatClearing = false
    private var chatGeneration = 0L
    private var aiJob: Job? = null

    // 终止 AI 不只是隐藏按钮进度，还要取消真实网络任务，防止结束后旧回复继续写入界面和历史记录。
    fun stopAi() { aiJob?.cancel() }

    fun ask(text: String): Boolean {
        // False tells the caller nothing was queued, e.g. while busy, clearing, or for blank text.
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
        val history = messages + ChatMessage("user", text)
        val placeholder = ChatMessage("assistant", "", status = "streaming")
        messages = history + placeholder
        aiBusy = true
        aiJob = scope.launch {
            // 只有清空代未变时才提交结果，过期的回复直接丢弃。
            fun finish(value: List<ChatMessage>, error: String? = null) = synchronized(chatCommitLock) {
                if (generation == chatGeneration) {
                    messages = value
                    if (error != null) store().write("chat", null, ChatJson.encode(value, error))
                    else saveChat(generation)
                }
            }
            var active = history + placeholder
            var partial = ""
            var reasoning = ""
            try {
                remote.streamChat(snapshot, current, active).collect { proposed ->
                    if (generation != chatGeneration) return@collect
                    partial = proposed.content
                    reasoning = proposed.reasoning ?: reasoning
                    active = history + ChatMessage(
                        "assistant",
                        proposed.content.ifBlank { "正在读取数据..." },
                        null,
                        "streaming"
                    )
                    messages = active
                }
                // With protocol warnings the streamed message is kept as is, and the warning text
                // is stored as the error.
                val protocolWarnings = ChatJson.assistantProtocolWarnings(ChatMessage("assistant", partial))
                if (protocolWarnings.isNotEmpty()) {
                    finish(active, protocolWarnings.joinToString("；"))
                } else if (partial.isBlank()) {
                    val msg = "大模型没有返回可显示的 content。"
                    // dropLast(1) replaces the trailing streaming placeholder rather than
                    // appending a second reply.
                    val replacement = active.dropLast(1) +
                        ChatMessage("assistant", msg, reasoning.takeIf { it.isNotBlank() }, "error")
                    finish(replacement, msg)
                } else {
                    finish(active.dropLast(1) + ChatMessage("assistant", partial, reasoning.takeIf { it.isNotBlank() }))
                }
            } catch (e: CancellationException) {
                // A blank partial becomes "已停止" with status aborted; otherwise the partial text is
                // kept with no status.
                val stopped = active.dropLast(1) + ChatMessage(
                    role = "assistant",
                    content = partial.ifBlank { "已停止" },
                    reasoning = reasoning.takeIf { it.isNotBlank() },
                    status = if (partial.isBlank()) "aborted" else null
                )
                finish(stopped, "已停止")
                // Rethrow so the coroutine still ends as cancelled once the stopped reply is
                // committed.
                throw e
            } catch (e: Exception) {
                val msg = e.message ?: "请求失败"
                val replacement = active.dropLast(1) +
                    ChatMessage("assistant", msg, reasoning.takeIf { it.isNotBlank() }, "error")
                finish(replacement, msg)
            } finally {
                // A stale job leaves the busy flag and job reference alone, since those now belong
                // to the current generation.
                if (generation == chatGeneration) {
                    aiBusy = false
                    aiJob = null
                }
            }
        }
        return true
    }

    /**
     * Called from finish while chatCommitLock is already held; JVM monitors are reentrant, so this
     * does not deadlock.
     */
    private fun saveChat(generation: Long) = synchronized(chatCommitLock) {
        if (generation == chatGeneration) store().write("chat", payload = ChatJson.encode(messages))
    }

    // 存储统计在 IO 线程进行，避免扫描文件阻塞主线程。
    suspend fun dataStorageSizes(): Map<String, Long> {
        // Preferences and the account id are read before switching to IO, so the whole scan uses
        // one snapshot.
        val snapshot = preferences
        val learningAccountId = learning.account?.id
        return withContext(Dispatchers.IO) {
            val queue = store()
            buildMap {
                put("temporary", AppCacheCleaner.bytes(context, snapshot))
                put("courses", listOf("courses", "school_courses", "pending_courses").sumOf { queue.payloadBytes(it, snapshot.activeAccount, true) } +
                    queue.payloadBytes("jobs", "course-update-${snapshot.activeAccount}", true))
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

    fun clearData(kind: String) = scope.launch { clearDataAsync(kind) }

    suspend fun jobMarker(key: String) = withContext(Dispatchers.IO) { store().read("jobs", key) }
    suspend fun markJob(key: String, value: String) { withContext(Dispatchers.IO) { store().write("jobs", key, value) } }

}
