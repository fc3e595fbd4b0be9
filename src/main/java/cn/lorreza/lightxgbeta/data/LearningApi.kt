package cn.lorreza.lightxgbeta.data

import android.content.Context
import android.webkit.WebSettings
import cn.lorreza.lightxgbeta.domain.LearningTodo
import cn.lorreza.lightxgbeta.domain.TodoCompletion
import cn.lorreza.lightxgbeta.domain.TodoKind
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

internal object LearningApi {
    const val COURSES = "https://mooc2-ans.chaoxing.com/visit/interaction"
    const val USER_AGENT =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * Volatile so a value written by configureUserAgent on one thread is seen by request threads;
     * it holds the fixed USER_AGENT until configured.
     */
    @Volatile
    var currentUserAgent: String = USER_AGENT
        private set
    /**
     * Set only after currentUserAgent is assigned, so later calls skip the WebView lookup.
     */
    private var agentConfigured = false

    /**
     * COURSES is URL-encoded into the refer parameter, so the login page points back to the course
     * page.
     */
    val LOGIN =
        "https://passport2.chaoxing.com/login?refer=" +
            URLEncoder.encode(COURSES, Charsets.UTF_8.name()) +
            "&fid=10671&newversion=true&_blank=0"
    /**
     * The only hosts safeUrl accepts, compared after lowercasing.
     */
    val hosts = setOf(
        "passport2.chaoxing.com",
        "i.chaoxing.com",
        "i.mooc.chaoxing.com",
        "mooc1.chaoxing.com",
        "mooc2-ans.chaoxing.com",
    )

    /**
     * Puts the device WebView's Chrome version into a desktop Linux UA string. For example, a
     * stock UA containing "Chrome/119.0.6045.163" gives the template with Chrome/119.0.6045.163.
     * When there is no Chrome token, the fixed USER_AGENT is used.
     */
    fun configureUserAgent(context: Context) {
        if (agentConfigured) return
        // A failing WebView lookup becomes an empty string, which the version regex cannot match,
        // so the fallback applies.
        val stock = runCatching { WebSettings.getDefaultUserAgent(context) }.getOrDefault("")
        val version = Regex("Chrome/([0-9.]+)").find(stock)?.groupValues?.get(1)
        currentUserAgent = version?.let {
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$it Safari/537.36"
        } ?: USER_AGENT
        agentConfigured = true
    }

    fun safeUrl(raw: String): String {
        val uri = URI(raw)
        val host = uri.host?.lowercase(Locale.ROOT)
        require(host in hosts && uri.userInfo == null)
        require(uri.scheme in listOf("http", "https"))
        // Port -1 means none was given. For http only 80 is allowed, because the rewrite below
        // strips ":80" and any other port would survive into the https URL.
        require(uri.port in if (uri.scheme == "http") listOf(-1, 80) else listOf(-1, 443))
        return if (uri.scheme != "http") raw else {
            "https://${uri.rawAuthority.removeSuffix(":80")}${uri.rawPath.orEmpty()}${
                uri.rawQuery?.let { "?$it" }.orEmpty()
            }${
                uri.rawFragment?.let { "#$it" }.orEmpty()
            }"
        }
    }

    /**
     * Makes two requests: the first page is loaded only for its hidden inputs, whose values (or
     * the defaults shown) become the form of the course-list request.
     */
    fun courses(client: LearningClient): List<LearningCourse> {
        val page = client.page(COURSES)
        val response = client.page(
            "https://mooc2-ans.chaoxing.com/mooc2-ans/visit/courselistdata",
            mapOf(
                "courseType" to "1",
                "courseFolderId" to "0",
                "query" to "",
                "pageHeader" to (page.getElementById("stuPageHeader")?.attr("value") ?: "-1"),
                "single" to (page.getElementById("single")?.attr("value") ?: "0"),
                "superstarClass" to (page.getElementById("superstarClass")?.attr("value") ?: "0"),
                "isFirefly" to (page.getElementById("isFirefly")?.attr("value") ?: "0").let { if (it == "1") "1" else "0" },
                "courseLevelLabelId" to "0",
                "" to "",
                "from" to (page.getElementById("from")?.attr("value") ?: ""),
            ),
        )
        // Each input.courseId marks one course card.
        val fields = response.select("input.courseId")
        if (fields.isEmpty()) {
            // No course ids is taken as an empty account only when #courseList exists and no
            // course-name markers appear. Otherwise the markup is unrecognised, and the throw
            // stops stored courses from being replaced by an empty list.
            if (response.select("#courseList").isEmpty() || response.select(".learnCourse, .course-name").isNotEmpty()) {
                throw LearningFormat("学习通课程列表格式暂时无法识别，旧数据已保留")
            }
            return emptyList()
        }
        // More than 150 ids aborts the sync instead of returning a partial list.
        if (fields.size > 150) throw LearningFormat("学习通课程较多，暂时无法完整同步，旧数据已保留")
        // Results are deduplicated on id plus classId, keeping the first card.
        return fields.map { field ->
            val card = field.parents().firstOrNull {
                it.select("input.courseId").size == 1 &&
                    it.select("input.clazzId").isNotEmpty() &&
                    it.select(".course-name").isNotEmpty()
            } ?: throw LearningFormat("学习通课程卡片格式已变化")
            LearningCourse(
                field.attr("value"),
                card.selectFirst("input.clazzId")!!.attr("value"),
                card.selectFirst("input.curPersonId")?.attr("value").orEmpty(),
                card.selectFirst(".course-name")!!.text(),
            )
        }.distinctBy { "${it.id}:${it.classId}" }
    }

    /**
     * Reads courses one after another. onProgress gets (index, total) before each course and
     * (index + 1, total) after it. alreadyRead and the returned reads use "courseId:classId:KIND"
     * keys. After each completed list, onChunk gets a snapshot of everything gathered so far, so a
     * caller can persist partial progress.
     */
    fun lists(
        client: LearningClient,
        courses: List<LearningCourse>,
        onChunk: (LearningResult) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        alreadyRead: Set<String> = emptySet(),
    ): LearningResult {
        val todos = mutableListOf<LearningTodo>()
        val reads = mutableSetOf<String>()
        val failures = mutableListOf<String>()
        try {
            courses.forEachIndexed { courseIndex, course ->
                client.checkActive()
                onProgress(courseIndex, courses.size)
                // A course whose every kind is already read is skipped without any request.
                if (TodoKind.entries.all { "${course.id}:${course.classId}:${it.name}" in alreadyRead }) {
                    onProgress(courseIndex + 1, courses.size)
                    return@forEachIndexed
                }
                // Waits two seconds before every course after the first, then re-checks activity
                // so a stop during the pause prevents the next request.
                if (courseIndex > 0) {
                    Thread.sleep(2000)
                    client.checkActive()
                }
                val root = try {
                    client.page(
                        "https://mooc1.chaoxing.com/visit/stucoursemiddle?" + Http.form(
                            mapOf(
                                "courseid" to course.id,
                                "clazzid" to course.classId,
                                "" to course.cpi,
                                "ismooc2" to "1",
                                "" to "2",
                            ),
                        ),
                    )
                } catch (e: LearningVerification) {
                    throw e
                } catch (e: LearningRateLimit) {
                    throw e
                } catch (e: Exception) {
                    // Cancellation is rethrown instead of being recorded as a per-course failure.
                    // Any other error on the middle page adds a generic failure and moves to the
                    // next course.
                    if (e is CancellationException) throw e
                    failures += "部分课程暂时无法读取，已保留旧数据"
                    return@forEachIndexed
                }
                for (kind in TodoKind.entries) {
                    if ("${course.id}:${course.classId}:${kind.name}" in alreadyRead) continue
                    val path = if (kind == TodoKind.WORK) "/mooc2/work/list" else "/exam-ans/mooc2/exam/exam-list"
                    // The entry is the first data-url whose path ends with the kind's list path; a
                    // data-url that cannot be parsed counts as no match.
                    val trigger = root.select("[data-url]").firstOrNull {
                        runCatching { URI(it.attr("data-url")).path.endsWith(path) }.getOrDefault(false)
                    }
                    if (trigger == null) {
                        failures += "${kind.label}入口暂时无法识别，已保留旧数据"
                        continue
                    }
                    try {
                        val url = listUrl(root, trigger, course, kind)
                        var page = client.page(url)
                        val found = mutableListOf<LearningTodo>()
                        var pages = 1
                        // Parses the current page, then follows the first enabled pagination link
                        // whose text matches, until none is left.
                        while (true) {
                            found += parseList(page, course, kind, url)
                            val next = page.select(".pagePosition a[href], .pageDiv a[href], .pagination a[href]")
                                .firstOrNull { it.text().trim() in setOf("", "") && !it.hasClass("disabled") }
                                ?: break
                            pages++
                            if (pages > 20) throw LearningFormat("列表页数较多，暂时无法完整同步")
                            val nextUrl = safeUrl(URI(page.baseUri()).resolve(next.attr("href")).toString())
                            // The next page must keep the list's path and differ from the current
                            // URL; otherwise the same page could be fetched forever.
                            if (URI(nextUrl).path != URI(url).path || nextUrl == page.baseUri()) {
                                throw LearningFormat("列表翻页方式暂时无法识别")
                            }
                            page = client.page(nextUrl)
                        }
                        if (page.select("#page").isNotEmpty()) {
                            // On a paged list, any declared total page count above the pages
                            // visited means rows were missed. An unparsable count becomes
                            // Int.MAX_VALUE and fails too; for example, 3 pages visited against
                            // totalPages=5 throws.
                            Regex("total(?:Page|Pages)\\s*[:=]\\s*(\\d+)", RegexOption.IGNORE_CASE)
                                .findAll(page.html()).forEach {
                                    val remote = it.groupValues[1].toIntOrNull() ?: Int.MAX_VALUE
                                    if (remote > pages) throw LearningFormat("")
                                }
                        }
                        todos += found.distinctBy { it.id }
                        // The read key is added only after the whole list succeeded, so a failed
                        // or partial list is read again on the next sync.
                        reads += "${course.id}:${course.classId}:${kind.name}"
                        onChunk(LearningResult(todos.toList(), reads.toSet(), failures.distinct()))
                    } catch (e: LearningVerification) {
                        throw e
                    } catch (e: LearningRateLimit) {
                        throw e
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        failures += "${kind.label}列表暂时无法完整读取，已保留旧数据"
                    }
                }
                onProgress(courseIndex + 1, courses.size)
            }
        } catch (e: LearningVerification) {
            // Re-raise with the results gathered so far attached.
            throw LearningVerification(
                e.destination,
                e.interactive,
                LearningResult(todos.toList(), reads.toSet(), failures.distinct()),
                e.reason,
            )
        }
        return LearningResult(todos, reads, failures.distinct())
    }

    /**
     * Resolves the entry's data-url against the middle page, validates it, then loads its existing
     * query into an ordered map. Identifying parameters from the page's hidden inputs are then
     * added to that map or replace values in it.
     */
    private fun listUrl(page: Document, trigger: Element, course: LearningCourse, kind: TodoKind): String {
        val uri = URI(page.baseUri()).resolve(trigger.attr("data-url"))
        val safe = safeUrl(uri.toString())
        val target = URI(safe)
        val query = linkedMapOf<String, String>()
        // Keys and values are URL-decoded here and encoded again by Http.form when the address is
        // rebuilt.
        target.rawQuery?.split(*charArrayOf())?.filter { it.isNotBlank() }?.forEach {
            query[URLDecoder.decode(it.substringBefore('='), "UTF-8")] =
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val courseId = page.hiddenInput("courseid", course.id)
        val classId = page.hiddenInput("clazzid", course.classId)
        // Guards against the middle page belonging to another course than the one requested.
        if (courseId != course.id || classId != course.classId) {
            throw LearningFormat("学习通返回了其他课程页面，已停止该项查询")
        }
        // Work and exam lists expect differently cased parameter names.
        if (kind == TodoKind.WORK) {
            query["courseId"] = courseId
            query["classId"] = classId
            query[""] = page.hiddenInput("")
        } else {
            query["courseid"] = courseId
            query["clazzid"] = classId
            query[""] = page.hiddenInput("")
            query["openc"] = page.hiddenInput("openc")
        }
        query[""] = page.hiddenInput("", course.cpi.ifBlank { null })
        query[""] = ""
        query[""] = page.hiddenInput("")
        query["stuenc"] = page.hiddenInput("")
        // The nearest ancestor with dataname decides whether a topic id is needed: only a
        // non-empty isMicroNodeUrl adds one.
        trigger.parents().firstOrNull { it.hasAttr("dataname") }?.let { layer ->
            if (layer.hasAttr("isMicroNodeUrl") && layer.attr("isMicroNodeUrl").isNotEmpty()) {
                query[if (kind == TodoKind.WORK) "topicId" else "topicid"] =
                    page.hiddenInput("microTopicId")
            }
        }
        // Rebuilds the address from scheme, authority and path, dropping the original query and
        // fragment. The merged query keeps first-insertion order, since reassigning a key in a
        // LinkedHashMap keeps its position.
        return URI(target.scheme, target.authority, target.path, null, null).toString() +
            "?" + Http.form(query)
    }

    /**
     * Returns the element's value when it is non-blank, else the fallback, else throws. With a
     * blank course.cpi, ifBlank passes a null fallback, so a missing input throws.
     */
    private fun Document.hiddenInput(id: String, fallback: String? = null): String {
        val value = getElementById(id)?.attr("value")
        return when {
            !value.isNullOrBlank() -> value
            fallback != null -> fallback
            else -> throw LearningFormat("")
        }
    }

    private fun parseList(
        doc: Document,
        course: LearningCourse,
        kind: TodoKind,
        listUrl: String,
    ): List<LearningTodo> {
        // Falls back to the second row selector only when .bottomList li matches nothing, and
        // keeps only rows that contain a status element.
        val rows = doc.select(".bottomList li").ifEmpty {
            doc.select("").filter { it.select(".right-content .status").isNotEmpty() }
        }
        val knownKinds = if (kind == TodoKind.WORK) listOf("", "") else listOf("", "")
        // No rows counts as an empty list only when the task-list container exists and the page
        // text contains one of the kind's markers; otherwise the structure is unrecognised.
        if (rows.isEmpty() &&
            (doc.select(".main.task-list").isEmpty() || knownKinds.none { it in doc.text() })
        ) {
            throw LearningFormat("${kind.label}列表结构尚待核对")
        }
        // A row without a non-blank title fails the whole list rather than being skipped.
        return rows.mapIndexed { index, row ->
            val title = row.selectFirst(".right-content p.overHidden2")?.text()
                ?.takeIf { it.isNotBlank() } ?: throw LearningFormat("学习通标题字段已变化")
            val status = row.selectFirst(".status")?.text().orEmpty().trim()
            // Status labels map to DONE or OPEN; any label not listed becomes UNKNOWN.
            val completion = when (status) {
                "已交", "已完成", "已提交", "已批阅", "待批改", "待批阅" -> TodoCompletion.DONE
                "待做", "未交", "已截止", "待完成", "已过期", "未完成", "未开始", "未提交", "进行中" ->
                    TodoCompletion.OPEN
                else -> TodoCompletion.UNKNOWN
            }
            val attr = row.attr("data")
            val onclick = row.selectFirst("[onclick^=viewExamAnswer]")?.attr("onclick")
            val exam = onclick?.let { Regex("'([0-9]+)'").findAll(it).map { p -> p.groupValues[1] }.toList() }
            // For a work row, the data attribute is resolved and validated. For an exam row, an
            // answer link is built when its onclick holds exactly two quoted numbers, taken as
            // exam id then answer id. Otherwise the row points at the list itself.
            val url = when {
                kind == TodoKind.WORK && attr.isNotBlank() ->
                    safeUrl(URI(doc.baseUri()).resolve(attr).toString())
                exam != null && exam.size == 2 -> {
                    val params = mapOf(
                        "courseId" to course.id,
                        "classId" to course.classId,
                        "examId" to exam[0],
                        "examAnswerId" to exam[1],
                        "" to course.cpi,
                    )
                    "https://mooc1.chaoxing.com/exam-ans/exam/test/look?" +
                        Http.form(params)
                }
                else -> listUrl
            }
            val query = URI(url).rawQuery.orEmpty().split(*charArrayOf()).associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            // The source id comes from workId or examId in the row URL, then a row attribute, and
            // finally a SHA-256 of the title and onclick handlers prefixed with the row index.
            // That last id stays stable only while the row's position and content stay the same.
            val sourceId = query[if (kind == TodoKind.WORK) "workId" else "examId"]
                ?: row.attr("").takeIf { it.isNotBlank() }
                ?: "unverified-row:$index:" + MessageDigest.getInstance("SHA-256")
                    .digest((title + row.select("[onclick]").joinToString { it.attr("onclick") })
                        .toByteArray())
                    .joinToString("") { "".format(it) }
            val endAt = labelledDate(row, "")
            val openAt = labelledDate(row, "")
            // Two-digit year parts get a "20" prefix, so groups "24", "9" and "1" give "2024-9-1".
            val term = Regex("").find(doc.select("h2, .title").text())?.let { match ->
                match.groupValues[1].let { if (it.length == 2) "20$it" else it } +
                    "-" + match.groupValues[2]
                        .let { if (it.length == 2) "20$it" else it } + "-" + match.groupValues[3]
            }
            LearningTodo(
                id = "${course.id}:${course.classId}:${kind.name}:$sourceId",
                courseId = course.id,
                classId = course.classId,
                courseName = course.name,
                title = title,
                kind = kind,
                completion = completion,
                url = url,
                deadline = endAt,
                published = openAt,
                expiredBySource = status in setOf("", ""),
                expiredObservedAt = System.currentTimeMillis().takeIf {
                    status in setOf("", "")
                },
                sourceTerm = term,
                statusLabel = status,
            )
        }
    }

    /**
     * Finds the label in the row text and turns slashes into dashes. The format is chosen by colon
     * count (two colons means seconds are present), and the result is read as Asia/Shanghai local
     * time. Returns epoch millis, or null when nothing matches or parsing fails.
     */
    private fun labelledDate(row: Element, label: String): Long? {
        val match = Regex(Regex.escape(label) + "" ).find(row.text())
        val text = match?.groupValues?.get(1)?.replace('/', '-') ?: return null
        val colons = text.count { it == ':' }
        return runCatching {
            LocalDateTime.parse(
                text,
                DateTimeFormatter.ofPattern(if (colons == 2) "" else ""),
            ).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        }.getOrNull()
    }
}
