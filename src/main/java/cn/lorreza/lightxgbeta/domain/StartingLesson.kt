package cn.lorreza.lightxgbeta.domain

import java.time.LocalDate

/**
 * 即将开始的课与它所在上课日。
 */
data class StartingLesson(
    val course: Course,
    val date: LocalDate,
    val token: String,
)
