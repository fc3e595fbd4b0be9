package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course

@Suppress("UNCHECKED_CAST")
internal class CourseIdComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to Course, so comparing any other type throws.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Course).id, (b as Course).id)
}
