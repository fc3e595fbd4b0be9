/*
 * Finds, on a weekend, next week's lessons of courses whose first occurrence in the semester falls
 * in that week, and flags days where such a lesson opens the day earlier than a week before.
 * `starting` turns the semester start and today into a week number and keeps each valid course
 * that occurs next week but in no earlier week. It tags each lesson with a SHA-256 token that
 * removes duplicates. `earlier` takes that output and compares it with `SchoolClock.today` for the
 * same day and for the day one week before.
 */
package cn.lorreza.lightxgbeta.domain

import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object NextWeekCourses {
    /** On weekends, lists next week's lessons of courses that are held for the first time in that week. */
    fun starting(courses: List<Course>, today: LocalDate, semester: LocalDate): List<StartingLesson> {
        if (today.dayOfWeek !in listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) return emptyList()
        val next = today.with(DayOfWeek.MONDAY).plusWeeks(1)
        // Weeks are counted from the semester's Monday, so a next Monday two weeks later gives
        // week 3.
        val week = ChronoUnit.WEEKS.between(semester.with(DayOfWeek.MONDAY), next).toInt() + 1
        if (week !in 1..60) return emptyList()
        // Only courses with a weekday from 1 to 7 and an ordered period range within 1 to 12 are
        // considered.
        return courses.filter { it.weekday in 1..7 && it.firstPeriod in 1..12 && it.firstPeriod <= it.lastPeriod && it.lastPeriod < 13 }.mapNotNull { course ->
            val date = next.plusDays(course.weekday - 1L)
            if (!course.occurs(date, semester)) null else {
                // This finds the earliest week up to the coming one in which the course occurs on
                // its weekday. The course counts as starting only when that week is the coming
                // one.
                val first = (1..week).firstOrNull { sample ->
                    val candidate = semester.with(DayOfWeek.MONDAY).plusWeeks(sample - 1L).plusDays(course.weekday - 1L)
                    course.occurs(candidate, semester)
                }
                if (first != week) null else {
                    // The token hashes the fields that identify a lesson, so identical courses
                    // listed twice produce one entry after `distinctBy`.
                    val stableText = listOf(course.name, course.teacher, course.room, course.weekday, course.firstPeriod, course.lastPeriod, first, course.lastWeek).joinToString("|")
                    val token = MessageDigest.getInstance("SHA-256").digest(stableText.toByteArray()).joinToString("") { "%02x".format(it) }
                    StartingLesson(course, date, token)
                }
            }
        }.distinctBy { it.token }.sortedWith(compareBy({ it.date }, { it.course.start }))
    }

    /** Per day, reports the first starting lesson when it opens the day earlier than the first lesson a week before. */
    fun earlier(starting: List<StartingLesson>, courses: List<Course>, semester: LocalDate): List<EarlierLesson> =
        starting.groupBy { it.date }.mapNotNull { (date, day) ->
            val first = day.minBy { it.course.start }.course
            val previousWeek = date.minusWeeks(1)
            val previousFirst = SchoolClock.today(courses, previousWeek, semester).map { it.start }.minOrNull()
            val todayFirst = SchoolClock.today(courses, date, semester).map { it.start }.minOrNull()
            // A lesson is skipped unless it is the day's earliest lesson. It is also skipped if
            // the day a week before started at the same time or earlier. With no lessons a week
            // before, `previousFirst` is null and the lesson is reported.
            if (first.start != todayFirst || previousFirst != null && first.start >= previousFirst) null else EarlierLesson(date, first.start, first.name, previousFirst)
        }.sortedBy { it.date }
}
