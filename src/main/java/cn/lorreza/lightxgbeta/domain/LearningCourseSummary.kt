/*
 * Course reference whose key joins id and class id, e.g. "7:2".
 */
package cn.lorreza.lightxgbeta.domain

data class LearningCourseSummary(
    val id: String,

    val classId: String,

    val name: String,
) {
    val key: String get() = "$id:$classId"
}
