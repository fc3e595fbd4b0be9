/*
 * Talks to the campus electricity service over form-encoded POSTs and turns its JSON replies into
 * room choices and `Electricity` snapshots. Every call goes through `request`, which rejects any
 * reply whose errcode is missing or non-zero. The only exceptions are two exact "not yet
 * available" replies, and only when the caller asks for them. `query` makes three calls in a row:
 * balance, current-month bill and daily usage. `encode` and `decode` turn a snapshot into a JSON
 * string and back.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.DayUsage
import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.Electricity
import cn.lorreza.lightxgbeta.domain.RoomChoice

import java.time.LocalDate

import org.json.JSONObject

object ElectricityApi {
    private const val BASE = "http://hangdian.energyman.cn/wxemcp"

    fun directory(type: String, key: String? = null): List<RoomChoice> = RequestDiagnostics.capture("寝室房间目录") {
        // Any other level fails right away with IllegalArgumentException, before any network call.
        require(type in setOf("dist", "apart", "floor", "room"))
        val fields = linkedMapOf("type" to type)
        if (key != null) fields["key"] = key
        // Room entries take their id and label from `customerid`/`hm`, while every other level
        // uses `subeuuid`/`name`; entries with blank labels are dropped.
        post("/mine/roomQuery", fields).getJSONArray("data").objects().map {
            if (type == "room") RoomChoice(it.getString("customerid"), it.getString("hm"))
            else RoomChoice(it.getString("subeuuid"), it.getString("name"))
        }.filter { it.name.isNotBlank() }
    }

    fun query(dorm: Dorm): Electricity = RequestDiagnostics.capture("寝室用电") {
        val fields = mapOf("customerid" to dorm.customerId)
        val account = post("/mine/balance", fields).getJSONObject("data").getJSONObject("account")
        val bill = request("/elec/curMonthBill", fields, allowEmptyCurrentMonth = true)
        // Errcode 10 only reaches here as the accepted empty-month reply, so the month totals
        // become null instead of failing the whole query.
        val current = if (bill.optInt("errcode", -1) == 10) null else bill.getJSONObject("data").optJSONObject("curMonth")
        val dayUseList = post("/elec/usage", fields + ("mode" to "0")).getJSONObject("data")
            .getJSONArray("dayUseList")
        // Only days up to yesterday are complete.
        val yesterday = LocalDate.now().minusDays(1)
        // Dates that can't be parsed and dates after yesterday are skipped. `distinctBy` keeps the
        // first entry for each date. ISO date strings sort in calendar order, so `takeLast(20)`
        // keeps the 20 most recent completed days.
        val completedDays = dayUseList.objects()
            .mapNotNull { item ->
                val date = item.optString("datatime").take(10).replace('/', '-').runCatching { LocalDate.parse(this) }.getOrNull()
                if (date == null || date > yesterday) null else DayUsage(date.toString(), item.number("zong"))
            }
            .distinctBy { it.date }
            .sortedBy { it.date }
            .takeLast(20)
        Electricity(
            balance = account.number("usablemoney"),
            monthKwh = current?.number("energyzong"),
            monthFee = current?.number("fee"),
            days = completedDays,
            updated = System.currentTimeMillis(),
        )
    }

    fun encode(e: Electricity): String = JSONObject().apply {
        put("balance", e.balance); put("monthKwh", e.monthKwh); put("monthFee", e.monthFee); put("updated", e.updated)
        put("days", e.days.map { JSONObject().put("date", it.date).put("value", it.value) }.jsonArray())
    }.toString()

    fun decode(s: String): Electricity = JSONObject(s).run {
        Electricity(number("balance"), number("monthKwh"), number("monthFee"), getJSONArray("days").objects().map { DayUsage(it.getString("date"), it.number("value")) }, getLong("updated"))
    }

    /**
     * No tolerance flags are passed, so any non-zero errcode throws.
     */
    internal fun post(path: String, fields: Map<String, String>): JSONObject = request(path, fields)

    // Returns null while the monthly bill has not been issued yet.
    internal fun billDetail(fields: Map<String, String>): JSONObject? {
        val response = request("/elec/billDetail", fields, allowPendingDetail = true)
        // Only the accepted pending-bill reply carries errcode 10 here; any other errcode throws
        // inside `request`.
        if (response.optInt("errcode", -1) == 10) return null
        return response.getJSONObject("data")
    }

    private fun request(
        path: String,
        fields: Map<String, String>,
        allowEmptyCurrentMonth: Boolean = false,
        allowPendingDetail: Boolean = false,
    ): JSONObject {
        val response = JSONObject(
            Http.request(
                url = BASE + path,
                body = Http.form(fields),
                contentType = "application/x-www-form-urlencoded",
            ),
        )
        // All six conditions must hold, so the same errcode with a different message or a non-null
        // data still throws below.
        val isKnownEmptyMonth = allowEmptyCurrentMonth &&
            path == "/elec/curMonthBill" &&
            response.optInt("errcode", -1) == 10 &&
            response.optString("errmsg") == "暂无当月信息" &&
            response.has("data") &&
            response.isNull("data")
        if (isKnownEmptyMonth) return response
        val isPendingDetail = allowPendingDetail &&
            path == "/elec/billDetail" &&
            response.optInt("errcode", -1) == 10 &&
            response.optString("errmsg").trim() == "月账单未出，请返回" &&
            response.has("data") &&
            response.isNull("data")
        if (isPendingDetail) return response
        // The exception message states that previously stored data is kept.
        if (!response.has("errcode") || response.getInt("errcode") != 0) throw CampusApiException("电费服务查询失败，旧数据已保留")
        return response
    }
}
