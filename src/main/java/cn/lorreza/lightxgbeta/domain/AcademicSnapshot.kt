/*
 * Academic items together with an updated value, optional summary pairs and an optional term.
 */
package cn.lorreza.lightxgbeta.domain

data class AcademicSnapshot(
    val items: List<AcademicItem>,
    val updated: Long,
    val summary: List<Pair<String, String>> = emptyList(),
    val term: SchoolTerm? = null,
)
