// Stand-in for the school system "数字信工" at http://203.0.113.10:1004 (an LCAP low-code platform): its own RSA key
// pair for the login, LCPWLogin with account checks (an account's "loginCode" refuses it with that Code) and
// authorization/csrfToken cookies, getUser, and the csm/ams/ems/tqm
// logics the app calls (timetable, years and semester, grades, selected courses, paged exams, attendance), all
// computed for the session's user from data.json's "school" block. Missing session → 302 to /login, expired or
// unknown session → 401.
package stubs

import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import org.json.JSONArray
import org.json.JSONObject

class SchoolStub(private val data: StubData) {
    private class Session(val userId: String, val csrf: String, val expiresAt: Long)

    private val keys = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private val school get() = data.school
    private val modules = setOf("csm", "ams", "ems", "tqm")

    fun answer(request: StubRequest): StubResponse {
        val path = request.path
        return when {
            path == "/api/system/getCustomConfigV2/publicKey" -> publicKey()
            path == "/api/lcplogics/LCPWLogin" && request.method == "POST" -> login(request)
            path == "/api/system/user/getUser" -> getUser(request, null)
            path == "/login" || path == "/m/login" -> loginPage()
            else -> {
                val module = path.trim('/').substringBefore('/')
                val rest = path.removePrefix("/$module")
                when {
                    module !in modules -> StubResponse.notFound(request)
                    rest == "/api/system/user/getUser" -> getUser(request, module)
                    rest.startsWith("/api/lcplogics/") && request.method == "POST" ->
                        logic(request, module, rest.removePrefix("/api/lcplogics/"))
                    rest.startsWith("/m/") -> page(request, module)
                    else -> StubResponse.notFound(request)
                }
            }
        }
    }

    private fun publicKey(): StubResponse {
        val encoded = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.public.encoded)
        return StubResponse.json(JSONObject().put("Code", 200)
            .put("Data", "-----BEGIN PUBLIC KEY-----\n$encoded\n-----END PUBLIC KEY-----"))
    }

    private fun decrypt(value: String): String? = runCatching {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE")
        cipher.init(Cipher.DECRYPT_MODE, keys.private)
        String(cipher.doFinal(Base64.getDecoder().decode(value)), Charsets.UTF_8)
    }.getOrNull()

    private fun login(request: StubRequest): StubResponse {
        if (request.header("lcap-calllogic-uuid") != "e71d6df796ba435c8eaefdf02f19db6a")
            return StubResponse.json(JSONObject().put("Code", 400).put("Message", "逻辑调用标识无效"))
        val body = request.json()
        val userId = decrypt(body.optString("userid"))
        val password = decrypt(body.optString("password"))
        val account = school.getJSONArray("accounts").objectList().firstOrNull { it.getString("userId") == userId }
        if (userId == null || password == null || account == null || account.getString("password") != password)
            return StubResponse.json(JSONObject().put("Code", 200).put("Data", 0).put("Message", "用户名或密码错误"))
        // An account with "loginCode" (e.g. 401 locked, 503 maintenance) is refused with that Code after its password checks.
        if (account.has("loginCode")) return StubResponse.json(JSONObject().put("Code", account.getInt("loginCode")).put("Message", "登录受限"))
        val token = token()
        val csrf = token()
        val seconds = school.optLong("sessionMinutes", 240) * 60
        sessions[token] = Session(userId, csrf, System.currentTimeMillis() + seconds * 1000)
        return StubResponse.json(JSONObject().put("Code", 200).put("Data", 1).put("Message", "登录成功")).withHeaders(
            "Set-Cookie" to "authorization=$token; Path=/; Max-Age=$seconds; HttpOnly",
            "Set-Cookie" to "csrfToken=$csrf; Path=/; Max-Age=$seconds",
        )
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun credential(request: StubRequest): String? =
        request.header("authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.cookies["authorization"]

    /** The live session, or the reply that refuses the request: no credential → /login, a stale one → 401. */
    private fun session(request: StubRequest): Pair<Session?, StubResponse?> {
        val token = credential(request) ?: return null to StubResponse.redirect("/login")
        val session = sessions[token]
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token)
            return null to StubResponse.json(JSONObject().put("Code", 401).put("Message", "登录已过期，请重新登录"), 401)
        }
        return session to null
    }

    private fun account(userId: String) = school.getJSONArray("accounts").objectList().first { it.getString("userId") == userId }

    private fun getUser(request: StubRequest, module: String?): StubResponse {
        val (session, refused) = session(request)
        if (session == null) return refused!!
        val account = account(session.userId)
        val data = JSONObject().put("Result", !account.optBoolean("extraVerification")).put("UserId", session.userId)
            .put("UserName", account.optString("name")).put("Domain", module ?: "sysman")
        return StubResponse.json(JSONObject().put("Code", 200).put("Data", data))
    }

    private fun loginPage() = StubResponse.html("<!DOCTYPE html><html><head><title>数字信工 - 统一身份认证登录</title></head>" +
        "<body><form id=\"loginForm\" action=\"/api/lcplogics/LCPWLogin\"><input name=\"userid\"><input name=\"password\" type=\"password\">" +
        "</form></body></html>")

    private fun page(request: StubRequest, module: String): StubResponse {
        val (session, refused) = session(request)
        if (session == null) return refused ?: StubResponse.redirect("/login")
        return StubResponse.html("<!DOCTYPE html><html><head><title>数字信工 · $module</title></head><body>${session.userId}</body></html>")
    }

    private fun ok(value: Any?) = StubResponse.json(JSONObject().put("Code", 200).put("Data", value ?: JSONObject.NULL))
    private fun refuse(code: Int, message: String) = StubResponse.json(JSONObject().put("Code", code).put("Message", message))

    private fun logic(request: StubRequest, module: String, name: String): StubResponse {
        val (session, refused) = session(request)
        if (session == null) return refused!!
        if (request.header("x-csrf-token") != session.csrf) return refuse(403, "CSRF 校验失败")
        if (account(session.userId).optBoolean("extraVerification")) return refuse(401, "需要补充验证")
        val user = session.userId
        val body = request.json()
        return when ("$module/$name") {
            "csm/getCurrentYearAndSemester" -> ok(JSONObject().put("year", current().first).put("semester", current().second.toString()))
            "csm/getYear" -> ok(school.getJSONArray("years"))
            "csm/getUserId" -> ok(user)
            "csm/getAllStudentWeekCourse" -> {
                val filter = body.getJSONObject("filter")
                if (filter.optString("student") != user) return refuse(403, "无权查看其他学生课表")
                val courses = courses(user, filter.getString("year"), filter.getInt("semester"))
                ok(JSONArray((1..7).map { day ->
                    courses.filter { it.getInt("weekday") == day }.takeIf { it.isNotEmpty() }?.let { list ->
                        JSONArray(list.map { c ->
                            JSONObject().put("weekRange", c.getString("weekRange")).put("startPeriod", c.getInt("startPeriod"))
                                .put("endPeriod", c.getInt("endPeriod")).put("courseSelectionNumber", c.getString("courseSelectionNumber"))
                                .put("courseName", c.getString("courseName")).put("teacherName", c.optString("teacherName"))
                                .put("classroomName", c.optString("classroomName"))
                        })
                    } ?: JSONObject.NULL
                }))
            }
            "csm/getUnpaidCourseNumberByStudentId", "csm/getStopOpenCourseSelectionNumber" -> {
                if (body.optString("studentId") != user) return refuse(403, "无权查看其他学生信息")
                val flag = if (name == "getUnpaidCourseNumberByStudentId") "unpaid" else "stopOpen"
                ok(JSONArray(courses(user, body.getString("schoolYear"), body.getInt("semester"))
                    .filter { it.optBoolean(flag) }.map { it.getString("courseSelectionNumber") }.distinct()))
            }
            "csm/loadAllSelectCourse" -> {
                val filter = body.getJSONObject("Filter")
                val groups = courses(user, filter.getString("year"), filter.getInt("semester")).groupBy { it.getString("courseSelectionNumber") }
                ok(JSONArray(groups.map { (number, list) ->
                    val first = list.first()
                    JSONObject().put("electiveCourseId", number).put("courseCnname", first.getString("courseName"))
                        .put("credit", first.opt("credit")).put("courseNatureNew", first.optString("nature"))
                        .put("teacherNameGroup", first.optString("teacherName"))
                        .put("classLocation", list.map { it.optString("classroomName") }.distinct().joinToString(","))
                        .put("classTime", list.joinToString(";") {
                            "星期${"一二三四五六日"[it.getInt("weekday") - 1]}第${it.getInt("startPeriod")}-${it.getInt("endPeriod")}节{${it.getString("weekRange")}}"
                        })
                }))
            }
            "ams/getMyScore" -> {
                val year = body.opt("Year").takeIf { it is String }
                val semester = body.opt("Semester").takeIf { it != JSONObject.NULL && it != null }?.toString()?.toIntOrNull()
                ok(JSONArray(school.getJSONArray("grades").objectList().filter {
                    it.getString("studentCode") == user && (year == null || it.getString("academicYear") == year) &&
                        (semester == null || it.getInt("semester") == semester)
                }))
            }
            "ems/queryLastYear" -> {
                if (body.optString("userId") != user) return refuse(403, "无权查看其他学生信息")
                val last = exams(user).maxWithOrNull(compareBy({ it.getString("year") }, { it.getInt("semester") }))
                ok(JSONObject().put("schoolYear", last?.getString("year") ?: JSONObject.NULL).put("semester", last?.getInt("semester") ?: JSONObject.NULL))
            }
            "ems/isPublish" -> {
                val types = if (body.getInt("examType") == 1) setOf(1) else setOf(0, 2)
                ok(school.getJSONArray("exams").objectList().any {
                    it.getString("year") == body.getString("year") && it.getInt("semester") == body.getInt("semester") && it.getInt("type") in types
                })
            }
            "ems/get_examTableView" -> {
                if (body.optString("userId") != user) return refuse(403, "无权查看其他学生信息")
                val types = buildSet { if (body.optBoolean("queryFlagEx")) addAll(listOf(0, 2)); if (body.optBoolean("queryFlagIn")) add(1) }
                val all = exams(user).filter {
                    it.getString("year") == body.getString("year") && it.getInt("semester") == body.getInt("semester") &&
                        it.getInt("type") in types && (body.isNull("courseName") || it.getString("courseCnname").contains(body.getString("courseName")))
                }.sortedBy { it.getString("examTime") }
                val size = body.optInt("size", 50).coerceIn(1, 100)
                val page = body.optInt("page", 1).coerceAtLeast(1)
                val slice = all.drop((page - 1) * size).take(size).map { exam ->
                    JSONObject().apply { listOf("electiveCourseId", "type", "examTime", "assessmentMethod", "courseCnname", "classroomName", "seat", "teacherNameGroup").forEach { put(it, exam.opt(it)) } }
                }
                ok(JSONObject().put("total", all.size).put("list", JSONArray(slice)))
            }
            "tqm/getAcademicYearAndSemester" -> {
                val (year, semester) = current()
                val start = school.getJSONObject("termStart").optString("$year-$semester").takeIf { it.isNotBlank() }?.let(LocalDate::parse)
                val week = start?.let { ChronoUnit.DAYS.between(it, LocalDate.now(ZoneId.of("Asia/Shanghai"))).floorDiv(7) + 1 } ?: 1
                ok(JSONObject().put("year", year).put("semester", semester).put("week", week))
            }
            "tqm/getallstudentstatus" -> {
                if (body.optString("studentid") != user) return refuse(403, "无权查看其他学生考勤")
                val records = attendance(user, body.getString("year"), body.getInt("semester"))
                ok(JSONArray(listOf(JSONObject().put("na", "全部").put("student_record_count", records.size)) +
                    STATUS.mapIndexed { code, label -> JSONObject().put("na", label).put("student_record_count", records.count { it.getInt("status") == code }) }))
            }
            "tqm/listStuAttendTotal" -> {
                if (body.optString("stuId") != user) return refuse(403, "无权查看其他学生考勤")
                ok(JSONArray(attendance(user, body.getString("year"), body.getInt("semester")).filter {
                    (body.isNull("status") || it.getInt("status") == body.getInt("status")) &&
                        (body.isNull("courseCode") || it.optString("courseCode") == body.getString("courseCode"))
                }.map { record ->
                    JSONObject().put("id", record.getString("id")).put("studentId", user).put("courseCnname", record.getString("courseCnname"))
                        .put("attendDate", record.getString("attendDate")).put("attendTime", record.getString("attendTime"))
                        .put("week", record.getInt("week")).put("status", record.getInt("status"))
                }))
            }
            else -> refuse(404, "逻辑 $name 不存在")
        }
    }

    private fun current(): Pair<String, Int> = school.getJSONObject("current").let { it.getString("year") to it.getInt("semester") }

    private fun courses(user: String, year: String, semester: Int) = school.getJSONArray("courses").objectList().filter {
        it.getString("student") == user && it.getString("year") == year && it.getInt("semester") == semester
    }

    private fun exams(user: String) = school.getJSONArray("exams").objectList().filter { it.getString("student") == user }

    private fun attendance(user: String, year: String, semester: Int) = school.getJSONArray("attendance").objectList().filter {
        it.getString("student") == user && it.getString("year") == year && it.getInt("semester") == semester
    }

    private companion object {
        val STATUS = listOf("旷课", "已到", "请假", "迟到", "早退", "迟到并早退")
    }
}
