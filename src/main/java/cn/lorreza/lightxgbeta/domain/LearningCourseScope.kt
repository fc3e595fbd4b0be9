/*
 * Decides whether a course name belongs to a configured list of names, tolerating formatting
 * differences. Both sides are normalized, then compared by equality, by containment once generic
 * words are removed, or by overlap of two-character chunks. Answers are cached per raw name under
 * a lock.
 */
package cn.lorreza.lightxgbeta.domain

import java.text.Normalizer
import java.util.Locale

data class LearningCourseScope(
    val schoolAccount: String,
    val semester: String,
    val names: List<String>,
) {
    /**
     * Body properties, so data-class equality and copy ignore them and depend only on the
     * constructor values.
     */
    private val normalized = names.map { normalize(it) }.distinct()
    /**
     * The cache is keyed by the raw, unnormalized name; it is a plain mutable map, which is why
     * matches is synchronized.
     */
    private val decisions = mutableMapOf<String, Boolean>()

    @Synchronized
    fun matches(name: String): Boolean = decisions.getOrPut(name) { matchName(name) }

    private fun matchName(name: String): Boolean {
        val candidate = normalize(name)
        // A name that normalizes to nothing, or an empty list, never matches.
        if (candidate.isBlank() || normalized.isEmpty()) return false
        return normalized.any { course ->
            if (course == candidate) return true
            val a = meaningful(course)
            val b = meaningful(candidate)
            val shortValue = minOf(a, b, compareBy { it.length })
            val longValue = if (a.length > b.length) a else b
            // Very short names would match too much by containment, so names under four characters
            // are rejected unless they are a known language token such as cpp.
            if (shortValue.length < 4 && !shortValue.matches(Regex("cpp|csharp|java|html5|python|android"))) return@any false
            if (longValue.contains(shortValue)) return@any true
            val first = chunks(a)
            val second = chunks(b)
            val common = first.intersect(second)
            // For example, abcde and abcdx share ab, bc and cd out of four chunks each, and 3/4 is
            // below 0.8, so there is no match.
            common.size >= 3 && common.size.toDouble() / minOf(first.size, second.size).coerceAtLeast(1) >= .8
        }
    }

    companion object {
        private val schedule = Regex("\\([^)]*(?:周[一二三四五六日天]|星期|上午|下午|晚上)[^)]*\\)")

        private val year = Regex("(?:20)?\\d{2}\\s*[-—–/]\\s*(?:20)?\\d{2}(?:学年)?(?:[-—–/]?[12一二]学期)?")
        private val labels = Regex("20\\d{2}(?:级|年)|第[一二12]学期|春季|秋季|课程|教学班|\\d+班")
        private val separators = Regex("[^\\p{IsHan}a-z0-9]")
        private val generic = Regex("程序设计|基础|实践|理论|课程|实验|教育|导论")

        private fun normalize(raw: String): String {
            val normalized = Normalizer.normalize(raw, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
                .replace("c++", "cpp")
                .replace("c#", "csharp")
            // The order matters. The c++ and c# rewrites and the parenthesised schedule removal
            // must run before separators strip the symbols and brackets they rely on.
            return normalized.replace(schedule, "")
                .replace(year, "")
                .replace(labels, "")
                .replace(separators, "")
        }

        private fun meaningful(name: String): String = name.replace(generic, "")

        private fun chunks(name: String): Set<String> {
            // A single character yields no chunks.
            if (name.length < 2) return emptySet()
            return name.windowed(2).toSet()
        }
    }
}
