/*
 * Checks the weekend notice for courses whose first teaching week is the coming one, and the early
 * alarm planned for them. With the semester starting on Monday 2026-09-07, Saturday 2026-09-19
 * ends week 2, so a course with firstWeek = 3 begins on the following Tuesday, 2026-09-22.
 * starting finds those courses and their first dates, and earlier compares each one against the
 * courses already held that weekday to give the previous first start and the new alarm.
 */
package cn.lorreza.lightxgbeta.background

import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.NextWeekCourses
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class NextWeekCoursesTest {
    private val semester = LocalDate.of(2026, 9, 7)
    private val saturday = LocalDate.of(2026, 9, 19)
    private val running = Course(name = "大学英语", weekday = 2, firstPeriod = 3, lastPeriod = 4)
    /**
     * Also on weekday 2, but in periods 1 to 2, so it starts before running does.
     */
    private val fresh = Course(name = "线性代数", weekday = 2, firstPeriod = 1, lastPeriod = 2, firstWeek = 3)

    @Test
    fun aCourseFirstHeldNextWeekIsNoticedOnWeekendsWithAnAlarmFortyMinutesEarly() {
        val courses = listOf(running, fresh)
        val starting = NextWeekCourses.starting(courses, saturday, semester)
        assertEquals(listOf("线性代数"), starting.map { it.course.name })
        assertEquals(LocalDate.of(2026, 9, 22), starting.single().date)
        // The Friday before returns nothing, so the notice only comes at the weekend.
        assertEquals(emptyList<Any>(), NextWeekCourses.starting(courses, saturday.minusDays(1), semester))
        val earlier = NextWeekCourses.earlier(starting, courses, semester).single()
        // previous is the earliest start that weekday had before the new course, here running's
        // period-3 start.
        assertEquals(running.start, earlier.previous)
        // The alarm is 40 minutes before the new course's start on its first date.
        assertEquals(LocalDate.of(2026, 9, 22).atTime(fresh.start).minusMinutes(40), earlier.alarm)
    }
}
