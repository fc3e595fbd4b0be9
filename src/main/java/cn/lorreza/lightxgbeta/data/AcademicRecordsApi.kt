/*
 * Fetches one of four kinds of academic records through a SchoolSession and turns each into an
 * AcademicSnapshot of AcademicItem rows plus label/value summary pairs. query wraps the work in
 * RequestDiagnostics.capture. queryRequest checks the service name, resolves a user id through
 * client.identity for the matching module, and sends the call to grades, selectedCourses, exams or
 * attendance, then calls identity once more before returning. Each fetcher posts JSON, casts the
 * reply to the expected JSONObject or JSONArray, gives each item a deterministic UUID and stamps
 * the snapshot with the current time. Identity mismatches and broken exam paging throw
 * CampusApiException instead of returning partial data.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.AcademicItem
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AcademicRecordsApi {
    /**
     * Builds a name-based UUID from the values joined with "|", so the same inputs always give the
     * same id across refreshes; for example, id("a", "b") hashes "a|b".
     */
    private fun id(vararg values: String): String = UUID.nameUUIDFromBytes(values.joinToString("|").toByteArray()).toString()
    /**
     * Missing keys and JSON nulls both render as the dash placeholder; any other value goes
     * through toString, so numbers come through as text.
     */
    private fun JSONObject.text(key: String) = if (has(key) && !isNull(key)) get(key).toString() else "—"
    fun query(service: String, client: SchoolSession, selected: SchoolTerm? = null, allSemesters: Boolean = false): AcademicSnapshot = RequestDiagnostics.capture("学业查询") { queryRequest(service, client, selected, allSemesters) }
    private fun queryRequest(service: String, client: SchoolSession, selected: SchoolTerm?, allSemesters: Boolean): AcademicSnapshot {
        // Unknown names fail here before any request; without this check the when below would send
        // them to "tqm" and the attendance branch.
        require(service in AcademicServices.names)
        val moduleName = when (service) { "grades" -> "ams"; "selected" -> "csm"; "exam" -> "ems"; else -> "tqm" }
        val userId = client.identity(moduleName)
        // With allSemesters and a selected term, semesters 1 and 2 are fetched separately and
        // merged: items are deduplicated by id, summary labels get per-half-year prefixes and no
        // term is set. Without a selected term, allSemesters has no effect.
        val result = if (service == "grades") grades(client, userId) else if (service == "selected") selectedCourses(client, selected) else if (service == "exam" && allSemesters && selected != null) {
            val first = exams(client, userId, selected.copy(semester = 1))
            val second = exams(client, userId, selected.copy(semester = 2))
            AcademicSnapshot((first.items + second.items).distinctBy { it.id }, System.currentTimeMillis(), listOf("学年" to selected.year, "学期" to "全部") + first.summary.map { "上学期${it.first}" to it.second } + second.summary.map { "下学期${it.first}" to it.second })
        } else if (service == "exam") exams(client, userId, selected) else attendance(client, userId, selected)
        // identity runs again for the same module and its result is discarded, so only its effect
        // on the session matters.
        client.identity(moduleName)
        return result
    }
    /**
     * Year and Semester are sent as null. Any row whose non-blank studentCode differs from userId
     * aborts the whole mapping with the flag set to true; rows with a blank code are accepted. The
     * last item field joins year and semester, so "Y" and 1 give "Y1".
     */
    private fun grades(c: SchoolSession, userId: String): AcademicSnapshot {
        val response = c.post("ams", "getMyScore", JSONObject().put("Year", JSONObject.NULL).put("Semester", JSONObject.NULL), "/m/index/MyGrade/0") as JSONArray
        val items = response.objects().map {
            if (it.optString("studentCode").isNotBlank() && it.getString("studentCode") != userId) throw CampusApiException("成绩响应包含其他身份，已停止更新", true)
            AcademicItem(id(it.optString("courseSelectionNumber"), it.optString("academicYear"), it.optString("semester")), it.getString("courseCnname"), listOf(
                "总评成绩" to it.text("finalScore"), "学分" to it.text("credits"), "绩点" to it.text("gradePoint"),
                "补考成绩" to it.text("makeupExamScore"), "课程性质" to it.text("courseNatureName"), "教师" to it.text("employeeName")
            ), it.optString("academicYear"), it.optInt("semester"), it.optString("courseNatureName"), "${it.optString("academicYear")}${it.optInt("semester")}")
        }
        return AcademicSnapshot(items, System.currentTimeMillis())
    }
    private fun selectedCourses(c: SchoolSession, selected: SchoolTerm?): AcademicSnapshot {
        // The current term is fetched even when selected is given. Its semester is parsed from a
        // string with toInt, which throws on non-numeric text.
        val current = c.post("csm", "getCurrentYearAndSemester", null, "/m/index/SelectedCourseQuery/0") as JSONObject
        val term = selected ?: SchoolTerm(current.getString("year"), current.getString("semester").toInt())
        val filter = JSONObject().put("year", term.year).put("semester", term.semester)
        // Every other filter field is sent as an explicit JSON null.
        listOf("classTime", "courseCode", "courseCname", "teacherName", "grade", "professionalCode", "courseTag", "courseSelectionNumber").forEach { filter.put(it, JSONObject.NULL) }
        val data = JSONObject().put("Filter", filter).put("type", JSONObject.NULL).put("isAll", true)
        val items = (c.post("csm", "loadAllSelectCourse", data, "/m/index/SelectedCourseQuery/0") as JSONArray).objects().map {
            // The id comes from electiveCourseId alone, unlike grades, which combines selection
            // number, year and semester.
            AcademicItem(id(it.getString("electiveCourseId")), it.getString("courseCnname"), listOf(
                "学分" to it.text("credit"),
                "课程性质" to it.text("courseNatureNew"),
                "教师" to it.text("teacherNameGroup"),
                "地点" to it.text("classLocation"),
                "时间" to it.text("classTime")
            ), term.year, term.semester, it.text("courseNatureNew"))
        }
        return AcademicSnapshot(items, System.currentTimeMillis(), term = term)
    }
    private fun exams(c: SchoolSession, userId: String, selected: SchoolTerm?): AcademicSnapshot {
        // The term is chosen in this order: selected; then the ems reply, if it is an object with
        // a non-null schoolYear and semester 1 or 2; then the tqm current year and semester.
        val term = selected ?: (c.post("ems", "queryLastYear", JSONObject().put("userId", userId), "5a1e47ee0c3c434ca6f5a9a9e7f533a8") as? JSONObject)?.takeIf { !it.isNull("schoolYear") && it.optInt("semester") in 1..2 }?.let { SchoolTerm(it.getString("schoolYear"), it.getInt("semester")) } ?: run { val t = c.post("tqm", "getAcademicYearAndSemester", null, "f71769d6dad44061bc78c8d4173c1d36") as JSONObject; SchoolTerm(t.getString("year"), t.getInt("semester")) }
        // Index 0 holds the flag for examType 0 and index 1 the flag for examType 1. They are sent
        // as queryFlagEx and queryFlagIn and shown in the summary.
        val isPublish = (0..1).map { c.post("ems", "isPublish", JSONObject().put("year", term.year).put("semester", term.semester).put("examType", it), if (it == 0) "b0265194b33744f299c180c5c287db4c" else "37618d366f914ae0a12fb29f26a3a4d6") as Boolean }
        val records = mutableListOf<org.json.JSONObject>()
        val signatures = mutableSetOf<String>()
        var page = 1
        // Reads pages of 50 until the collected count reaches total. A later non-empty page whose
        // course/type/time signatures were all seen before counts as a repeated page and fails. An
        // empty page before total is reached, or going past page 40 (2000 records), also fails, so
        // a partial list never replaces stored data.
        while (true) {
            val response = (c.post("ems", "get_examTableView", JSONObject().put("userId", userId).put("year", term.year).put("semester", term.semester).put("examtime", JSONObject.NULL).put("courseName", JSONObject.NULL).put("type", JSONObject.NULL).put("page", page).put("size", 50).put("queryFlagEx", isPublish[0]).put("queryFlagIn", isPublish[1]), "1ce731dc22304834bc91e35e9b9ef6df") as JSONObject)
            val pageRecords = response.getJSONArray("list").objects()
            val signature = pageRecords.map { "${it.optString("electiveCourseId")}|${it.optString("type")}|${it.optString("examTime")}" }
            if (page > 1 && signature.isNotEmpty() && signature.all { it in signatures }) throw CampusApiException("考试分页重复，旧数据已保留")
            signatures += signature
            records += pageRecords
            val total = response.getInt("total")
            // A total of 0 ends the loop after the first page, even if that page is empty.
            if (records.size >= total) break
            if (pageRecords.isEmpty()) throw CampusApiException("考试分页不完整，旧数据已保留")
            if (++page > 40) throw CampusApiException("考试分页不完整，旧数据已保留")
        }
        val items = records
            .map {
                // A missing or unrecognised code falls through to the last label via the -1
                // default.
                val type = when (it.optInt("type", -1)) { 0 -> "考试"; 1 -> "补考"; 2 -> "分散考试"; else -> "其他" }
                val assessment = when (it.optInt("assessmentMethod", -1)) { 0 -> "集中考试"; 1 -> "分散考查"; 2 -> "其他"; else -> "未公布" }
                // The id combines term.key, the course id and the type label, so a regular exam
                // and a makeup for one course stay separate while repeats across pages collapse in
                // distinctBy.
                AcademicItem(id(term.key, it.text("electiveCourseId"), type), it.getString("courseCnname"), listOf(
                    "考试类型" to type, "考核方式" to assessment, "考试时间" to it.text("examTime"), "考场" to it.text("classroomName"),
                    "座位" to it.text("seat"), "教师" to it.text("teacherNameGroup")
                ), term.year, term.semester, type, it.text("examTime"))
            }
            .distinctBy { it.id }
        return AcademicSnapshot(items, System.currentTimeMillis(), listOf("考试发布" to if (isPublish[0]) "已发布" else "尚未发布", "补考发布" to if (isPublish[1]) "已发布" else "尚未发布"), term)
    }
    private fun attendance(c: SchoolSession, userId: String, selected: SchoolTerm?): AcademicSnapshot {
        val current = c.post("tqm", "getAcademicYearAndSemester", null, "f71769d6dad44061bc78c8d4173c1d36") as JSONObject
        val term = selected ?: SchoolTerm(current.getString("year"), current.getInt("semester"))
        // Per-status counts for the term; each row's na label becomes its own summary entry after
        // the rate.
        val years = c.post("tqm", "getallstudentstatus", JSONObject().put("studentid", userId).put("year", term.year).put("semester", term.semester).put("attendDate", JSONObject.NULL), "9c2de10acc744d5d8558f20164bc80de") as JSONArray
        val items = (c.post("tqm", "listStuAttendTotal", JSONObject().put("year", term.year).put("semester", term.semester).put("status", JSONObject.NULL).put("courseCode", JSONObject.NULL).put("stuId", userId).put("attedDate", JSONObject.NULL), "864b3f2372414fe79f70998e76aff94d") as JSONArray).objects().map {
            // Unlike grades, a blank or missing studentId also fails this check.
            if (it.optString("studentId") != userId) throw CampusApiException("考勤响应身份不一致，已停止更新", true)
            val status = when (it.optInt("status", -1)) { 0 -> "旷课"; 1 -> "已到"; 2 -> "请假"; 3 -> "迟到"; 4 -> "早退"; 5 -> "迟到并早退"; else -> "未知状态" }
            AcademicItem(id(it.getString("id")), it.getString("courseCnname"), listOf("日期" to it.text("attendDate"), "节次" to it.text("attendTime"), "教学周" to it.text("week"), "状态" to status), term.year, term.semester, status, "${it.text("attendDate")}${it.text("attendTime")}")
        }
        // If two rows share an na label, associate keeps the last one.
        val totals = years.objects().associate { it.getString("na") to it.number("student_record_count") }
        // The rate is (total − absent) / total × 100, using the "全部" and "旷课" counts; 40 and 2
        // give "95.00%". A missing or zero total, or an absent count outside 0..total, gives the
        // dash.
        val rate = totals["全部"]?.takeIf { it > 0 }?.let { total ->
            totals["旷课"]?.takeIf { it in 0.0..total }?.let { "%.2f%%".format((total - it) / total * 100) }
        } ?: "—"
        return AcademicSnapshot(items, System.currentTimeMillis(), listOf("出勤率" to rate) + years.objects().map { it.getString("na") to it.text("student_record_count") }, term)
    }
}
