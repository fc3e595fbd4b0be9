/*
 * Checks the year and semester when a term is created, and builds a key from them.
 */
package cn.lorreza.lightxgbeta.domain

/** 校历学年标识；semester 只能是 1 或 2。 */
data class SchoolTerm(val year: String, val semester: Int) {
    init {
        // A year of four digits, a hyphen and four digits is required; otherwise require throws
        // IllegalArgumentException.
        require(year.matches(Regex("[0-9]{4}-[0-9]{4}")) && semester in 1..2)
    }

    /** 学年与学期组成的键。 */
    val key: String
        get() = "$year-$semester"
}
