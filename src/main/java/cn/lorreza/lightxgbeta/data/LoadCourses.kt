/*
 * Fetches the course list for the client through LearningApi.courses.
 */
package cn.lorreza.lightxgbeta.data

/** 拉取课程清单。 */
internal suspend fun loadCourses(client: LearningClient): List<LearningCourse> {
    return LearningApi.courses(client)
}
