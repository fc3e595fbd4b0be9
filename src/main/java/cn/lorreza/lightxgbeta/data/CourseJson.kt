/*
 * Converts course lists to and from JSON array text and checks each course as it is parsed. Both
 * directions sort by id, so the same set of courses always encodes to the same text and decodes in
 * the same order. Decoding throws on malformed JSON, a missing required field, an out-of-range
 * value or a repeated id, so a caller gets either a whole valid list or an exception.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CourseJson {
    /**
     * Weeks are sorted as well, so the output does not depend on set iteration order.
     */
    fun encode(courses: List<Course>): String = courses.sortedBy(Course::id).map { course -> JSONObject().apply { put("id", course.id); put("name", course.name); put("teacher", course.teacher); put("room", course.room); put("weekday", course.weekday); put("firstPeriod", course.firstPeriod); put("lastPeriod", course.lastPeriod); put("firstWeek", course.firstWeek); put("lastWeek", course.lastWeek); put("weekMode", course.weekMode); put("weeks", course.weeks.sorted().jsonArray()); put("weekRange", course.weekRange); put("cancelled", course.cancelled); put("unpaid", course.unpaid) } }.jsonArray().toString()
    fun decode(text: String): List<Course> {
        val array = JSONArray(text)
        // Missing fields take defaults: the id becomes a random UUID, firstWeek 1, lastWeek 20,
        // weekMode 0, and cancelled and unpaid false.
        val decoded = array.objects().map { object_ ->
            Course(
                id = object_.optString("id").ifBlank { UUID.randomUUID().toString() },
                name = object_.getString("name"),
                teacher = object_.optString("teacher"),
                room = object_.optString("room"),
                weekday = object_.getInt("weekday"),
                firstPeriod = object_.getInt("firstPeriod"),
                lastPeriod = object_.getInt("lastPeriod"),
                firstWeek = object_.optInt("firstWeek", 1),
                lastWeek = object_.optInt("lastWeek", 20),
                weekMode = object_.optInt("weekMode"),
                weeks = object_.optJSONArray("weeks")?.let { values -> (0 until values.length()).map(values::getInt).toSet() }.orEmpty(),
                weekRange = object_.optString("weekRange"),
                cancelled = object_.optBoolean("cancelled"),
                unpaid = object_.optBoolean("unpaid"),
            ).also { course ->
                // Each course is validated as soon as it is read.
                require(course.name.isNotBlank() && course.weekday in 1..7 && course.firstPeriod in 1..12 && course.firstPeriod <= course.lastPeriod && course.lastPeriod <= 12 && course.firstWeek in 1..60 && course.firstWeek <= course.lastWeek && course.lastWeek <= 60 && course.weekMode in 0..2 && course.weeks.all { week -> week in 1..60 })
            }
        }.sortedBy(Course::id)
        // Ids must be unique: two entries with the id "a" make require throw an
        // IllegalArgumentException and reject the whole list.
        require(decoded.map(Course::id).distinct().size == decoded.size)
        return decoded
    }
}
