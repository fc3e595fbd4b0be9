// Stand-in for the learning platform's (学习通) pages on *.chaoxing.com: the passport2 login page and its /fanyalogin
// check (sets the _uid/UID/vc3 session cookies), and the HTML pages data/LearningClient fetches, in the shapes
// data/LearningApi reads: the course home (hidden inputs), the course list cards, the course middle page (work and
// exam entries), the paged work and exam lists, and the work detail with its answer time. Everything is computed for
// the session's user from data.json's "learning" block; no session → 302 to the passport2 login, an account marked
// "verify" → the anti-spider verification page, more than "perMinute" requests a minute → 429 with Retry-After.
package stubs

import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class LearningStub(private val data: StubData) {
    private val sessions = ConcurrentHashMap<String, String>()
    private val calls = ConcurrentHashMap<String, MutableList<Long>>()
    private val random = SecureRandom()
    private val config get() = data.learning

    fun answer(request: StubRequest): StubResponse {
        if (request.host == "passport2.chaoxing.com") return passport(request)
        if (request.path.equals("/antispiderShowVerify.ac", true))
            return StubResponse.html(page("安全验证", "<div class=\"verify\">请完成安全验证后继续访问</div>"))
        val uid = request.cookies["vc3"]?.let(sessions::get)?.takeIf { it == (request.cookies["_uid"] ?: request.cookies["UID"]) }
            ?: return StubResponse.redirect(LOGIN + URLEncoder.encode("https://${request.host}${request.path}", "UTF-8"))
        val account = accounts().first { it.getString("uid") == uid }
        if (account.optBoolean("verify")) return StubResponse.redirect("https://${request.host}/antispiderShowVerify.ac")
        limited(uid)?.let { return it }
        val q = request.query
        return when {
            request.host == "mooc2-ans.chaoxing.com" && request.path == "/visit/interaction" -> StubResponse.html(home(account))
            request.host == "mooc2-ans.chaoxing.com" && request.path == "/mooc2-ans/visit/courselistdata" && request.method == "POST" ->
                StubResponse.html(courseList(uid))
            request.host == "mooc1.chaoxing.com" && request.path == "/visit/stucoursemiddle" ->
                course(uid, q["courseid"], q["clazzid"])?.let { StubResponse.html(middle(it)) } ?: forbidden()
            request.host == "mooc1.chaoxing.com" && request.path == "/mooc2/work/list" ->
                course(uid, q["courseId"], q["classId"])?.let { StubResponse.html(list(it, "works", q)) } ?: forbidden()
            request.host == "mooc1.chaoxing.com" && request.path == "/exam-ans/mooc2/exam/exam-list" ->
                course(uid, q["courseid"], q["clazzid"])?.let { StubResponse.html(list(it, "exams", q)) } ?: forbidden()
            request.host == "mooc1.chaoxing.com" && request.path.removePrefix("/mooc-ans") in WORK_PAGES -> {
                val course = course(uid, q["courseId"], q["clazzId"] ?: q["classId"]) ?: return forbidden()
                val work = course.getJSONArray("works").objectList().firstOrNull { it.getString("workId") == q["workId"] } ?: return forbidden()
                StubResponse.html(page(work.getString("title"), "<div class=\"work-head\"><h3>${escapeHtml(work.getString("title"))}</h3>" +
                    "<p class=\"rightBord\">作答时间：${work.getString("start")} 至 ${work.getString("end")}</p></div>"))
            }
            request.host == "mooc1.chaoxing.com" && request.path == "/exam-ans/exam/test/look" -> {
                val course = course(uid, q["courseId"], q["classId"]) ?: return forbidden()
                val exam = course.getJSONArray("exams").objectList().firstOrNull { it.getString("examId") == q["examId"] } ?: return forbidden()
                StubResponse.html(page(exam.getString("title"), "<h3>${escapeHtml(exam.getString("title"))}</h3><p>${escapeHtml(exam.getString("status"))}</p>"))
            }
            request.host == "i.chaoxing.com" || request.host == "i.mooc.chaoxing.com" ->
                StubResponse.html(page("个人空间", "<div class=\"user-name\">${escapeHtml(account.getString("name"))}</div>"))
            else -> StubResponse.notFound(request)
        }
    }

    private fun accounts() = config.getJSONArray("accounts").objectList()
    private fun forbidden() = StubResponse.html(page("无权访问", "<p>无权访问该课程</p>"), 403)

    private fun limited(uid: String): StubResponse? {
        val perMinute = config.optInt("perMinute", 0).takeIf { it > 0 } ?: return null
        val now = System.currentTimeMillis()
        val recent = calls.computeIfAbsent(uid) { mutableListOf() }
        synchronized(recent) {
            recent.removeAll { now - it > 60_000 }
            if (recent.size >= perMinute) return StubResponse.text("Too Many Requests", 429)
                .withHeaders("Retry-After" to ((60_000 - (now - recent.first())) / 1000 + 1).toString())
            recent += now
        }
        return null
    }

    private fun passport(request: StubRequest): StubResponse = when (request.path.trimEnd('/')) {
        "/login", "/mlogin" -> StubResponse.html(page("用户登录", """
            <form id="loginForm" action="/fanyalogin" method="post">
              <input id="phone" name="uname" type="text" placeholder="手机号">
              <input id="pwd" name="password" type="password" placeholder="密码">
              <p id="err-txt"></p>
              <button id="loginBtn" type="button" onclick="loginByPhoneAndPwd()">登录</button>
            </form>
            <script>
            function loginByPhoneAndPwd(){var x=new XMLHttpRequest();x.open('POST','/fanyalogin');
            x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');
            x.onload=function(){var r=JSON.parse(x.responseText);if(r.status){location.href=r.url;}else{document.getElementById('err-txt').textContent=r.msg2;}};
            x.send('uname='+encodeURIComponent(document.getElementById('phone').value)+'&password='+encodeURIComponent(document.getElementById('pwd').value)+'&refer='+encodeURIComponent(new URLSearchParams(location.search).get('refer')||''));}
            </script>""".trimIndent()))
        "/fanyalogin" -> {
            val form = request.form()
            val account = accounts().firstOrNull { it.getString("phone") == form["uname"] && it.getString("password") == form["password"] }
            if (account == null) StubResponse.json(JSONObject().put("status", false).put("msg2", "用户名或密码错误"))
            else {
                val uid = account.getString("uid")
                val token = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                sessions[token] = uid
                val refer = form["refer"]?.takeIf { it.startsWith("https://") && it.substringAfter("://").substringBefore('/').endsWith("chaoxing.com") }
                StubResponse.json(JSONObject().put("status", true).put("containTwoFactorLogin", false)
                    .put("url", refer ?: "https://mooc2-ans.chaoxing.com/visit/interaction")).withHeaders(
                    "Set-Cookie" to "_uid=$uid; Domain=.chaoxing.com; Path=/",
                    "Set-Cookie" to "UID=$uid; Domain=.chaoxing.com; Path=/",
                    "Set-Cookie" to "vc3=$token; Domain=.chaoxing.com; Path=/; HttpOnly",
                )
            }
        }
        else -> StubResponse.notFound(request)
    }

    private fun courses(uid: String) = config.getJSONArray("courses").objectList().filter { it.getString("uid") == uid }

    private fun course(uid: String, courseId: String?, classId: String?) =
        courses(uid).firstOrNull { it.getString("courseId") == courseId && it.getString("clazzId") == classId }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${escapeHtml(title)}</title></head><body>$body</body></html>"

    private fun hidden(id: String, value: String) = "<input type=\"hidden\" id=\"$id\" value=\"${escapeHtml(value)}\">"

    private fun home(account: JSONObject) = page("课程", hidden("stuPageHeader", "-1") + hidden("single", "0") +
        hidden("superstarClass", "0") + hidden("isFirefly", "0") + hidden("from", "") +
        "<div class=\"user\">${escapeHtml(account.getString("name"))}</div><div id=\"courseListBox\"></div>")

    private fun courseList(uid: String) = buildString {
        append("<div id=\"courseList\"><ul class=\"course-list\">")
        courses(uid).forEach { c ->
            append("<li class=\"course clearfix\">")
            append("<input class=\"courseId\" type=\"hidden\" value=\"").append(c.getString("courseId")).append("\">")
            append("<input class=\"clazzId\" type=\"hidden\" value=\"").append(c.getString("clazzId")).append("\">")
            append("<input class=\"curPersonId\" type=\"hidden\" value=\"").append(c.getString("cpi")).append("\">")
            append("<div class=\"course-info\"><h3><span class=\"course-name\" title=\"").append(escapeHtml(c.getString("name"))).append("\">")
            append(escapeHtml(c.getString("name"))).append("</span></h3><p class=\"line2\">").append(escapeHtml(c.optString("teacher"))).append("</p></div>")
            append("</li>")
        }
        append("</ul></div>")
    }

    private fun middle(c: JSONObject): String {
        val courseId = c.getString("courseId"); val classId = c.getString("clazzId")
        return page(c.getString("name"), hidden("courseid", courseId) + hidden("clazzid", classId) + hidden("openc", c.optString("openc")) +
            hidden("microTopicId", "") + "<ul class=\"nav-list\">" +
            "<li dataname=\"zy\" isMicroNodeUrl=\"\"><a href=\"javascript:;\" data-url=\"https://mooc1.chaoxing.com/mooc2/work/list?courseId=$courseId&amp;classId=$classId\">作业</a></li>" +
            "<li dataname=\"ks\" isMicroNodeUrl=\"\"><a href=\"javascript:;\" data-url=\"https://mooc1.chaoxing.com/exam-ans/mooc2/exam/exam-list?courseid=$courseId&amp;clazzid=$classId\">考试</a></li>" +
            "</ul>")
    }

    /** One page of a course's works or exams, with page links and the total page count. */
    private fun list(c: JSONObject, kind: String, q: Map<String, String>): String {
        val items = c.getJSONArray(kind).objectList()
        val size = config.optInt("pageSize", 10)
        val pages = maxOf(1, (items.size + size - 1) / size)
        val number = (q["pageNum"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
        val courseId = c.getString("courseId"); val classId = c.getString("clazzId")
        val base = if (kind == "works") "/mooc2/work/list?courseId=$courseId&amp;classId=$classId"
        else "/exam-ans/mooc2/exam/exam-list?courseid=$courseId&amp;clazzid=$classId"
        val rows = items.drop((number - 1) * size).take(size).joinToString("") { item ->
            val time = "<p class=\"time\">时间：${item.getString("start")} 至 ${item.getString("end")}</p>"
            val title = "<p class=\"overHidden2 fl\">${escapeHtml(item.getString("title"))}</p>"
            val status = "<p class=\"status fl\">${escapeHtml(item.getString("status"))}</p>"
            if (kind == "works") "<li data=\"https://mooc1.chaoxing.com/mooc2/work/task?courseId=$courseId&amp;classId=$classId&amp;clazzId=$classId&amp;workId=${item.getString("workId")}\">" +
                "<div class=\"right-content\">$title$status$time</div></li>"
            else "<li><div class=\"right-content\">$title$status$time</div>" +
                "<div class=\"btn\" onclick=\"viewExamAnswer('${item.getString("examId")}','${item.getString("examAnswerId")}')\">查看</div></li>"
        }
        val links = (1..pages).joinToString("") { "<a href=\"$base&amp;pageNum=$it\"${if (it == number) " class=\"current\"" else ""}>$it</a>" }
        return page(c.getString("name"), "<div class=\"main task-list\"><h2 class=\"title\">${escapeHtml(c.getString("name"))}</h2>" +
            "<div class=\"bottomList\"><ul>$rows</ul></div><div class=\"pageDiv\" id=\"page\">$links</div></div>" +
            "<script>var pageNum = $number; var totalPage = $pages;</script>")
    }

    private companion object {
        const val LOGIN = "https://passport2.chaoxing.com/login?fid=10671&newversion=true&refer="
        val WORK_PAGES = setOf("/mooc2/work/task", "/mooc2/work/view", "/mooc2/work/dowork")
    }
}
