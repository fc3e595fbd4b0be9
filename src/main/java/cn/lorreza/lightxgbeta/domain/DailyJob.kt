package cn.lorreza.lightxgbeta.domain

/**
 * Three daily jobs, each tied to an hour of the day (20, 21, 23).
 */
enum class DailyJob(val hour: Int) {
    ELECTRICITY(20),
    ACADEMIC(21),
    COURSES(23),
}
