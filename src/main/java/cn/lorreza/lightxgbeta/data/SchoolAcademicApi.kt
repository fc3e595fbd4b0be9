/*
 * Fetches a student's timetable from the school's csm service and turns it into a
 * SchoolCourseSnapshot. The public entry runs the work inside RequestDiagnostics.capture. The
 * request path reads the current term, the year list and the user id, and stops if that id differs
 * from the session identity taken at the start. It then posts the weekly schedule and two status
 * lists. Weekly entries become Course objects flagged from those lists, and a separate tqm call
 * derives the Monday of week one, which stays null on any failure.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.domain.WeekRanges
import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

internal object SchoolAcademicApi {
    /** Read selectable terms and the schedule for the requested one. */
    fun courses(client: SchoolSession, selected: SchoolTerm? = null): SchoolCourseSnapshot =
        RequestDiagnostics.capture("课表同步") { coursesRequest(client, selected) }

    private fun coursesRequest(client: SchoolSession, selected: SchoolTerm?): SchoolCourseSnapshot {
        val identityBeforeFlow = client.identity("csm")
        val current = client.post(
            "csm", "getCurrentYearAndSemester",
            referrerPath = "/m/index/StudentCourseList/0",
        ) as JSONObject
        val term = selected ?: SchoolTerm(
            year = current.getString("year"),
            semester = current.getString("semester").toInt(),
        )

        val years = (client.post(
            "csm", "getYear", referrerPath = "/m/index/StudentCourseList/0",
        ) as JSONArray)
            .let { array -> (0 until array.length()).map { array.getString(it) } }
        val studentId = client.post(
            "csm", "getUserId", referrerPath = "/m/index/StudentCourseList/0",
        ).toString()
        // The id read mid-flow must match the identity captured before the first request, so no
        // schedule is fetched under a different student. A mismatch ends the sync with a
        // login-required error.
        if (studentId != identityBeforeFlow) throw CampusApiException(
            "学校身份发生变化，请手动重新验证，原数据已保留",
            authenticationFailed = true,
            requiresUserLogin = true,
        )
        val payload = JSONObject()
            .put("filter", JSONObject()
                .put("year", term.year)
                .put("semester", term.semester)
                .put("student", studentId)
                .put("major", JSONObject.NULL)
                .put("collage", JSONObject.NULL)
                .put("week", JSONObject.NULL)
                .put("classid", JSONObject.NULL)
                .put("depart", JSONObject.NULL)
                .put("classroomid", JSONObject.NULL)
                .put("grade", JSONObject.NULL))
        val weekly = client.post(
            "csm", "getAllStudentWeekCourse", payload,
            referrerPath = "/m/index/StudentCourseList/0",
        ) as JSONArray
        // Expects one slot per weekday. Any other length throws IllegalArgumentException and ends
        // the sync.
        require(weekly.length() == 7)
        val statusPayload = JSONObject()
            .put("schoolYear", term.year)
            .put("semester", term.semester)
            .put("studentId", studentId)
        // Posts a status command with the term and student, and collects the returned strings as
        // course-selection numbers for membership checks.
        fun sureSet(command: String): Set<String> = (client.post(
            "csm",
            command,
            statusPayload,
            referrerPath = "/m/index/StudentCourseList/0",
        ) as JSONArray)
            .let { array -> (0 until array.length()).mapTo(mutableSetOf()) { array.getString(it) } }
        val noSwipeCardGroups = sureSet("getUnpaidCourseNumberByStudentId")
        val autoInitiatedOnlyGroups = sureSet("getStopOpenCourseSelectionNumber")
        // Duplicate entries are dropped, and the list is sorted by stable id so its order is
        // deterministic.
        val parsed = buildList {
            for (dayIndex in 0 until 7) {
                if (weekly.isNull(dayIndex)) continue
                val array = weekly.getJSONArray(dayIndex).objects()
                array.forEach { item ->
                    val rawWeeks = item.getString("weekRange")
                    val weeks = WeekRanges.parse(rawWeeks)
                    val first = item.getInt("startPeriod")
                    val last = item.getInt("endPeriod")
                    // Periods must lie within 1..12 and the end may not come before the start.
                    // Otherwise the whole parse fails.
                    require(first in 1..12 && last in first..12)
                    val group = item.getString("courseSelectionNumber")
                    // Builds a name-based UUID from group, day, periods, sorted weeks and
                    // classroom, for example from "G1|0|1|2|1,2,3|A101". The same slot therefore
                    // gets the same id on every sync.
                    val stableId = UUID.nameUUIDFromBytes(
                        listOf(group, dayIndex, first, last, weeks.sorted().joinToString(","), item.optString("classroomName"))
                            .joinToString("|").toByteArray(Charsets.UTF_8)
                    ).toString()
                    // Day index 0..6 is stored as 1..7. The smallest and largest parsed weeks
                    // become the start and end weeks.
                    add(
                        Course(
                            stableId, item.getString("courseName"), item.optString("teacherName"),
                            item.optString("classroomName"), dayIndex + 1, first, last,
                            weeks.min(), weeks.max(), weeks = weeks, weekRange = rawWeeks,
                            cancelled = group in autoInitiatedOnlyGroups,
                            unpaid = group in noSwipeCardGroups,
                        ),
                    )
                }
            }
        }.distinct().sortedBy { it.id }
        val referenceMonday = try {
            val live = client.post(
                "tqm",
                "getAcademicYearAndSemester",
                referrerPath = "f71769d6dad44061bc78c8d4173c1d36",
            ) as JSONObject
            val week = live.getInt("week")
            if (live.getString("year") == term.year &&
                live.getInt("semester") == term.semester &&
                week in 1..60
            ) {
                // Example: if the reported week is 3, this week's Monday in Shanghai time minus
                // two weeks gives the Monday of week one.
                LocalDate.now(ZoneId.of("Asia/Shanghai"))
                    .with(DayOfWeek.MONDAY)
                    .minusWeeks((week - 1).toLong())
                    .toString()
            } else {
                null
            }
        } catch (error: Throwable) {
            // Any error in the live-week lookup leaves the reference Monday null and does not fail
            // the sync.
            null
        }
        client.identity("csm")
        return SchoolCourseSnapshot(term, parsed, years, referenceMonday)
    }
}
