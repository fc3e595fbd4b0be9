/*
 * Turns a day's course list and a clock time into one short status phrase, plus the helpers it
 * relies on. today() filters and sorts the courses for a date. active() and upcoming() take the
 * first match in list order, so they expect a list already sorted by start time. greeting() then
 * checks, in order, a course in progress, one starting within 30 minutes, the meal windows, and
 * finally a band of minutes in the day. randomChoice only picks between two phrases by its parity.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * 校历、作息与话痨规则的纯逻辑集合。
 */
object SchoolClock {
    /** 第 1~12 节课的起止时间。 */
    val periods = listOf(
        "08:20" to "09:05", "09:10" to "09:55", "10:05" to "10:50", "10:55" to "11:40",
        "11:45" to "12:30", "13:30" to "14:15", "14:20" to "15:05", "15:15" to "16:00",
        "16:05" to "16:50", "18:15" to "19:00", "19:05" to "19:50", "19:55" to "20:40",
    ).map { LocalTime.parse(it.first) to LocalTime.parse(it.second) }

    /** 按 occurs() 规则筛出当天的课，并按开始时间排序。 */
    fun today(courses: List<Course>, date: LocalDate, semester: LocalDate) =
        courses.filter { it.occurs(date, semester) }.sortedBy(Course::start)

    /**
     * Both windows are half-open, so 11:30 counts as a meal but 13:30 does not; the same applies
     * to 17:00 and 18:15.
     */
    fun isMeal(time: LocalTime) =
        (time >= LocalTime.of(11, 30) && time < LocalTime.of(13, 30)) ||
            (time >= LocalTime.of(17, 0) && time < LocalTime.of(18, 15))

    /**
     * A course's span is [start, end), so a course ending exactly at time is no longer active.
     */
    fun active(courses: List<Course>, time: LocalTime) =
        courses.firstOrNull { time >= it.start && time < it.end }

    /**
     * Only courses strictly after time and no more than minutes away count; at 07:50 with 30
     * minutes, an 08:20 course matches and an 08:21 one does not.
     */
    fun upcoming(courses: List<Course>, time: LocalTime, minutes: Long) =
        courses.firstOrNull {
            time < it.start &&
                Duration.between(time, it.start) <= Duration.ofMinutes(minutes)
        }

    /**
     * 完整话痨状态机，按优先级匹配：当前课程、即将上课、用餐，其后按一天中的时段。
     */
    fun greeting(
        now: LocalDateTime,
        courses: List<Course>,
        randomChoice: Int = 0,
    ): String {
        val time = now.toLocalTime()
        val current = active(courses, time)
        val next = upcoming(courses, time, 30)
        val morning = courses.filter { it.start < LocalTime.NOON }
        val afternoon = courses.filter {
            it.start >= LocalTime.NOON && it.start < LocalTime.of(18, 0)
        }
        val evening = courses.filter { it.start >= LocalTime.of(18, 0) }
        // The morning is split at 10:05, the start of period 3, into early and late sessions.
        val morningEarly = morning.any { it.start < LocalTime.of(10, 5) }
        val morningLate = morning.any { it.start >= LocalTime.of(10, 5) }
        // 第 8 节的开始时间，把下午分成上下两场
        val afternoonSplit = periods[7].first
        val afternoonEarly = afternoon.any { it.start < afternoonSplit }
        val afternoonLate = afternoon.any { it.start >= afternoonSplit }
        // Seconds are dropped, so 08:20:59 gives 500, the start of the 500..604 band.
        val minuteOfDay = time.hour * 60 + time.minute

        if (current != null) {
            return when {
                time < LocalTime.of(10, 5) -> if (morningLate) "上午上半场" else "早八进行中"
                time < LocalTime.of(11, 30) -> if (morningEarly) {
                    "上午下半场，启动"
                } else {
                    "早十坏☹"
                }
                // A negative odd randomChoice gives -1 here, so it also takes the else branch.
                time < LocalTime.of(13, 30) -> if (randomChoice % 2 == 0) {
                    "我要吃饭快下课！"
                } else {
                    "饿饿饿饿啊~"
                }
                time < afternoonSplit -> if (afternoonLate) {
                    "下午上半场"
                } else {
                    "下午开工！"
                }
                time < LocalTime.of(18, 0) -> if (afternoonEarly) {
                    "下午下半场，启动"
                } else {
                    "下午坏☹"
                }
                // A course that runs past 19:50 spans beyond period 11.
                time < LocalTime.of(19, 50) -> if (current.end > LocalTime.of(19, 50)) {
                    "漫漫长夜"
                } else {
                    "夜战进行中"
                }
                else -> "最后一节，撑住"
            }
        }
        if (next != null) {
            // This matches exact start times only, so a course at 09:10 falls through to the
            // generic phrase.
            return when (next.start) {
                LocalTime.of(8, 20) -> if (morningLate) "一上午课，天塌了" else "早八坏☹"
                LocalTime.of(10, 5) -> "早十警报！"
                LocalTime.of(13, 30) -> "下午课警报！"
                // afternoonSplit is 15:15, taken from periods[7].
                afternoonSplit -> "$afternoonSplit 警报！"
                else -> "即将上课，准备出发"
            }
        }
        if (isMeal(time)) {
            // Courses are checked first, so a class during lunch never reaches this; hour < 14
            // separates lunch from supper.
            return if (time.hour < 14) "午饭吃什么？🍚" else if (randomChoice % 2 == 0) {
                "晚饭吃什么？"
            } else {
                "饿饿饿饿啊~"
            }
        }

        // The unlisted minutes 690..809 and 1020..1094 are exactly the meal windows, which have
        // already returned above.
        return when (minuteOfDay) {
            in 0..419 -> "!?还不睡不还?!"
            in 420..499 -> when {
                morningEarly && morningLate -> "一上午课，天塌了"
                morningEarly -> "早八坏☹"
                morningLate -> "早十党，再睡会"
                else -> "早上好☀️"
            }
            in 500..604 -> when {
                morningLate -> "早十党，别睡过头"
                morningEarly -> "早八通关！"
                else -> "起得早，玩得爽"
            }
            in 605..689 -> if (morning.isEmpty()) "上午自由！" else "上午通关！"
            in 810..914 -> when {
                afternoonLate && afternoonEarly -> "中场休息（没有）"
                afternoonLate -> "还能再躺会"
                afternoonEarly -> "下午通关！"
                else -> "下午自由！"
            }
            in 915..1019 -> if (afternoon.isEmpty()) "下午自由！" else "下午通关！"
            in 1095..1259 -> when {
                // 1190 is 19:50.
                evening.isEmpty() -> if (minuteOfDay < 1190) {
                    "今晚自由！"
                } else {
                    "快乐夜生活"
                }
                // An evening course that is still to start means a break between classes.
                evening.any { it.start > time } -> "课间休息"
                else -> "晚课通关！"
            }
            in 1260..1439 -> {
                // The isNotEmpty check is needed because all() on an empty list is true.
                if (courses.isNotEmpty() && courses.all { it.end <= time }) {
                    "!?累累?!"
                } else {
                    "!?洗澡澡洗?!"
                }
            }
            else -> "享受校园时光"
        }
    }
}
