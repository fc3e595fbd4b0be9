/*
 * Builds a dorm's recent monthly electricity history and turns it to and from JSON text. `query`
 * first pages through the month bill list to collect one summary per target month from
 * `recentBillMonths`. It then fetches each month's per-meter breakdown in parallel. Where a
 * summary or breakdown cannot be used, it falls back to the matching entry in the previous
 * history, marked stale. `encode` writes the fields that `decode` reads back, so a saved history
 * can round-trip.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.ElectricityHistory
import cn.lorreza.lightxgbeta.domain.MeterUsage
import cn.lorreza.lightxgbeta.domain.MonthlyBill
import cn.lorreza.lightxgbeta.domain.recentBillMonths
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ElectricityHistoryApi {
    /**
     * Gives null when the number is NaN or infinite, or when `nonNegative` is set and the value is
     * below zero; for example -3.0 becomes null.
     */
    private fun JSONObject.finite(name: String, nonNegative: Boolean = false): Double? =
        number(name)?.takeIf { it.isFinite() && (!nonNegative || it >= 0) }

    /**
     * Parses the first seven characters of `datatime` as a year-month. Anything unparsable gives
     * null instead of throwing.
     */
    private fun JSONObject.month(): String? =
        runCatching { YearMonth.parse(optString("datatime").take(7)).toString() }.getOrNull()

    suspend fun query(dorm: Dorm, old: ElectricityHistory?, current: YearMonth): ElectricityHistory = coroutineScope {
        val targetMonths = recentBillMonths(current)
        val params = mapOf("customerid" to dorm.customerId)
        val summaries = withContext(Dispatchers.IO) { RequestDiagnostics.capture("历史月度电费") {
            val found = linkedMapOf<String, JSONObject>()
            // Fingerprints of pages already seen; a repeated page ends the paging.
            val seen = mutableSetOf<String>()
            // Reads at most three pages, numbered 0 to 2.
            for (page in 0..2) {
                val payload = ElectricityApi.post("/elec/monthBillList", params + ("num" to page.toString()))
                val briefs = payload.getJSONObject("data").getJSONArray("briefList").objects()
                if (briefs.isEmpty()) break
                // A single unparsable month aborts the whole summary fetch, so no partial list is
                // used.
                val months = briefs.map { it.month() ?: throw CampusApiException("月度账单日期格式变化，旧记录已保留") }
                // Sorting first makes the same page count as a repeat even when its items come
                // back in another order.
                val fingerprint = months.sorted().joinToString("|")
                if (!seen.add(fingerprint)) break
                // With `putIfAbsent`, the first summary seen for a month wins over later
                // duplicates.
                briefs.forEachIndexed { index, item -> if (months[index] in targetMonths) found.putIfAbsent(months[index], item) }
                if (targetMonths.all(found::containsKey)) break
                // Year-month strings compare in date order, so this stops once a page reaches back
                // past the last target month.
                if (months.min() < targetMonths.last()) break
            }
            found
        } }
        // Each target month runs as its own async task, and the results keep the order of
        // `targetMonths`.
        val monthly = targetMonths.map { month -> async(Dispatchers.IO) { val brief = summaries[month]
            if (brief == null)
                // Without a summary, an old available entry is reused as stale; otherwise the
                // month becomes an unavailable placeholder.
                return@async old?.months?.firstOrNull { it.month == month && it.available }?.copy(stale = true)
                    ?: MonthlyBill(month, null, null, available = false)
            val base = MonthlyBill(month, brief.finite("energyzong", true), brief.finite("fee"), updated = System.currentTimeMillis())
            try { RequestDiagnostics.capture("月度分项电费") {
                val payload = ElectricityApi.billDetail(params + mapOf("date" to month, "type" to "1"))
                    ?: return@capture base.copy(detailPending = true)
                val top = payload.getJSONObject("top")
                val topMonth = top.month()
                // The exception thrown on a month mismatch is caught below and leads to the
                // fallback.
                if (topMonth != month) throw CampusApiException("月度账单返回的月份不符，旧记录已保留")
                val prefix = top.optString("hm").trim()
                val usage = payload.getJSONArray("list").objects().mapIndexed { index, item ->
                    val data = item.getJSONObject("data")
                    val raw = item.optString("pointname").trim().removePrefix(prefix)
                    // Strips the `hm` prefix and leading separators, and caps names at 80
                    // characters. Blank names become numbered from 1.
                    MeterUsage((raw.trimStart(' ', '-', '_', '—', ':', '：').take(80)).ifBlank { "计量点${index + 1}" }, data.finite("energy", true), data.finite("total") ?: data.finite("cost"))
                }
                // The summary fee is preferred; the detail's `cost` is used only when the summary
                // fee is null.
                base.copy(fee = base.fee ?: top.finite("cost"), meters = usage, detailLoaded = true,
                    checked = if (payload.has("checked") && !payload.isNull("checked")) payload.getBoolean("checked") else null)
            } } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The fallback prefers an old record that already has its breakdown loaded.
                old?.months?.firstOrNull { it.month == month && it.available && it.detailLoaded }?.copy(stale = true)
                    ?: base.copy(stale = true)
            }
        } }.awaitAll()
        // The warning is non-empty only when at least one month is stale.
        ElectricityHistory(monthly, System.currentTimeMillis(), if (monthly.any(MonthlyBill::stale)) "部分月份分项暂未更新，保留可用汇总或旧记录，请稍后重试。" else "")
    }

    fun encode(value: ElectricityHistory) = JSONObject().put("updated", value.updated).put("warning", value.warning)
        .put("months", value.months.map { v -> JSONObject().put("month", v.month).put("kwh", v.kwh).put("fee", v.fee)
            .put("available", v.available).put("detailLoaded", v.detailLoaded).put("stale", v.stale).put("checked", v.checked)
            .put("updated", v.updated).put("detailPending", v.detailPending)
            .put("meters", v.meters.map { JSONObject().put("name", it.name).put("kwh", it.kwh).put("fee", it.fee) }.jsonArray()) }.jsonArray())
        .toString()

    /**
     * `stale`, `updated`, `detailPending` and `checked` may be absent and default to false, 0 or
     * null. The number fields pass through `finite` again.
     */
    fun decode(text: String): ElectricityHistory {
        val root = JSONObject(text)
        return ElectricityHistory(root.getJSONArray("months").objects().map { o -> MonthlyBill(
            YearMonth.parse(o.getString("month")).toString(), o.finite("kwh", true), o.finite("fee"),
            o.getJSONArray("meters").objects().map { m -> MeterUsage(m.getString("name"), m.finite("kwh", true), m.finite("fee")) },
            o.getBoolean("available"), o.getBoolean("detailLoaded"), o.optBoolean("stale"),
            if (o.has("checked") && !o.isNull("checked")) o.getBoolean("checked") else null,
            o.optLong("updated"), o.optBoolean("detailPending", false)) }, root.getLong("updated"), root.optString("warning"))
    }
}
