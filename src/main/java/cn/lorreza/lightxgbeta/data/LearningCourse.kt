/*
 * Holds four string fields; as a data class it gets value equality and copy.
 */
package cn.lorreza.lightxgbeta.data

data class LearningCourse(
    val id: String,
    val classId: String,
    val cpi: String,
    val name: String,
)
