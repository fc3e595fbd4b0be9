/*
 * Takes the first short page element beginning with the answer-time label, pulls date-time stamps
 * out by regex and converts them to epoch millis in Asia/Shanghai. Yearless stamps take their year
 * from the term dates. parseDateTime parses strictly, and endFor keeps the second stamp on or
 * after the start.
 */
@file:JvmName("WorkAvailabilityKt")

package cn.lorreza.lightxgbeta.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import org.jsoup.nodes.Document

/**
 * 从页面中解析“作答时间”。有第二个时间时把它作为结束时间；只给起点时，
 * 仅当文本写明“不限”或“无限制”才返回无结束时间的区间，否则返回 null。
 */
internal fun parseWorkAvailability(
    doc: Document,
    termStart: LocalDate? = null,
    termEnd: LocalDate? = null
): WorkAvailability? {
    val text = doc.select("p.rightBord, p, li, .work-time")
        .firstOrNull { it.text().trim().startsWith("作答时间") && it.text().length < 220 }
        ?.text()?.replace(Regex("[\\u00a0\\s]+"), " ")?.trim() ?: return null
    // Matches stamps like 2024-3-5 8:00 or 3/5 8:00:30. Slashes become hyphens so one parser
    // pattern fits both.
    val times = Regex("(?:\\d{4}[-/])?\\d{1,2}[-/]\\d{1,2} +\\d{1,2}:\\d{2}(?::\\d{2})?")
        .findAll(text).map { it.value.replace('/', '-') }.toList()
    if (times.isEmpty()) return null
    val start = if (times[0].matches(Regex("^\\d{4}-.*"))) parseDateTime(times[0]) ?: return null
    else {
        if (termStart == null || termEnd == null || termEnd < termStart) return null
        // 没有年份时，在学期覆盖的各年份中找唯一一个起止都落在学期内的日期。
        val matches = (termStart.year..termEnd.year).mapNotNull { parseDateTime("$it-${times[0]}") }
            .filter { candidate ->
                val day = candidate.toLocalDate()
                // For a term from 2023-09-01 to 2024-01-20 and a start of 1-10 8:00, only 2024
                // falls inside the term, so that year is chosen. Two matches or none give null.
                day >= termStart && day <= termEnd && (times.size < 2 || endFor(times, candidate)
                    ?.let { end -> end.toLocalDate() >= termStart && end.toLocalDate() <= termEnd } == true)
            }
        matches.singleOrNull() ?: return null
    }
    val end = if (times.size >= 2) endFor(times, start) ?: return null
    else if (text.contains("不限") || text.contains("无限制")) null else return null
    val zone = ZoneId.of("Asia/Shanghai")
    return WorkAvailability(start.atZone(zone).toInstant().toEpochMilli(), end?.atZone(zone)?.toInstant()?.toEpochMilli())
}

private fun parseDateTime(value: String): LocalDateTime? {
    val options = value.count { it == ':' }
    // STRICT resolving rejects impossible dates like 2-30, which gives null instead of an adjusted
    // date.
    val pattern = if (options == 2) "uuuu-M-d H:mm:ss" else "uuuu-M-d H:mm"
    return runCatching { LocalDateTime.parse(value, DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT)) }.getOrNull()
}

/**
 * A yearless end before the start rolls forward a year, so 12-30 to 1-5 ends in the next January.
 */
private fun endFor(times: List<String>, start: LocalDateTime) = if (times.size < 2) null
else (if (times[1].matches(Regex("^\\d{4}-.*"))) parseDateTime(times[1])
    else parseDateTime("${start.year}-${times[1]}")?.let { if (it < start) it.plusYears(1) else it })?.takeIf { it >= start }
