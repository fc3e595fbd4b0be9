/*
 * Turns week text into a set of week numbers: it splits on separators, reads each part as one week
 * or a range, and applies odd or even markers. Any invalid or empty result throws
 * IllegalArgumentException.
 */
package cn.lorreza.lightxgbeta.domain

object WeekRanges {
    fun parse(raw: String): Set<Int> {
        require(raw.isNotBlank())
        return raw.split(Regex("[,，、;；]"))
            .flatMap { part ->
                val odd = part.contains("单")
                val even = part.contains("双")
                require(!(odd && even))
                val range =
                    part
                        .replace(Regex("[第周\\s()（）单双]"), "")
                        .replace(Regex("[—–~～至]"), "-")
                require(range.matches(Regex("[0-9]{1,2}(-[0-9]{1,2})?")))
                val bounds = range.split('-').map(String::toInt)
                val start = bounds.first()
                val end = bounds.last()
                // For example, "1-8双" gives 2, 4, 6 and 8.
                require(start in 1..60 && start <= end && end < 61)
                (start..end).filter { (!odd || it % 2 == 1) && (!even || it % 2 == 0) }
            }
            .toSet()
            .also { require(it.isNotEmpty()) }
    }
}
