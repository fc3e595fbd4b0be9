/*
 * Orders courses by ascending id; courses with equal ids compare as 0.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Course

class CourseIdComparator : Comparator<Course> {
    override fun compare(o1: Course, o2: Course): Int {
        return compareValues(o1.id, o2.id)
    }

}
