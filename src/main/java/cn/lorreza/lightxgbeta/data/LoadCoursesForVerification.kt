/*
 * Fetches the course list through LearningApi.courses to check the session.
 */
package cn.lorreza.lightxgbeta.data

/** 读取课程清单，用于校验会话。 */
internal suspend fun loadCoursesForVerification(client: LearningClient): List<LearningCourse> {
    return LearningApi.courses(client)
}
