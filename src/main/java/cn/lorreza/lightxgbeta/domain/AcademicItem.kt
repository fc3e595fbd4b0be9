/*
 * Immutable academic entry holding an id, a title, ordered label-value fields and optional term
 * metadata.
 */
package cn.lorreza.lightxgbeta.domain

data class AcademicItem(
    val id: String,
    val title: String,
    val fields: List<Pair<String, String>>,
    val year: String = "",
    val semester: Int = 0,
    val category: String = "",
    val order: String = "",
    val isNew: Boolean = false,
)
