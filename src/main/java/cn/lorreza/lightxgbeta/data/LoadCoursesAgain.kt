/*
 * Fetches the course list again through LearningApi.courses for this client.
 */
package cn.lorreza.lightxgbeta.data

/** 获取课程清单。 */
internal suspend fun loadCoursesAgain(client: LearningClient): List<LearningCourse> {
    return LearningApi.courses(client)
}
