// Stand-in for the dorm electricity service at http://hangdian.energyman.cn/wxemcp: the room directory
// (dist → apart → floor → room), balance, this month's bill (errcode 10 while the month has no reading), daily usage,
// the monthly bill list and per-meter bill detail (errcode 10 while a month is still open). Readings are computed per
// room and day from data.json's "electricity" block (daily kWh, meter start date, meter shares, price).
package stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class ElectricityStub(private val data: StubData) {
    private val config get() = data.electricity
    // The real service answers in China time, the phone's own zone; the host's default zone stands in for it.
    private val zone get() = ZoneId.systemDefault()

    fun answer(request: StubRequest): StubResponse {
        if (request.method != "POST") return StubResponse.text("method not allowed", 405)
        val form = request.form()
        return when (request.path.removePrefix("/wxemcp")) {
            "/mine/roomQuery" -> roomQuery(form["type"], form["key"])
            "/mine/balance" -> withRoom(form) { room -> ok(JSONObject().put("account", JSONObject().put("usablemoney", room.getDouble("balance")))) }
            "/elec/curMonthBill" -> withRoom(form) { room -> currentMonth(room) }
            "/elec/usage" -> withRoom(form) { room -> usage(room) }
            "/elec/monthBillList" -> withRoom(form) { room -> monthList(room, form["num"]?.toIntOrNull() ?: 0) }
            "/elec/billDetail" -> withRoom(form) { room -> billDetail(room, form["date"].orEmpty()) }
            else -> StubResponse.notFound(request)
        }
    }

    private fun ok(value: Any) = StubResponse.json(JSONObject().put("errcode", 0).put("errmsg", "成功").put("data", value))
    private fun fail(code: Int, message: String) =
        StubResponse.json(JSONObject().put("errcode", code).put("errmsg", message).put("data", JSONObject.NULL))

    private fun roomQuery(type: String?, key: String?): StubResponse {
        val dists = config.getJSONArray("dists").objectList()
        fun children(list: List<JSONObject>, field: String) = list.firstOrNull { it.getString("id") == key }?.getJSONArray(field)?.objectList()
        val level = when (type) {
            "dist" -> dists
            "apart" -> children(dists, "aparts")
            "floor" -> children(dists.flatMap { it.getJSONArray("aparts").objectList() }, "floors")
            "room" -> children(dists.flatMap { it.getJSONArray("aparts").objectList() }.flatMap { it.getJSONArray("floors").objectList() }, "rooms")
            else -> return fail(1, "参数错误")
        } ?: return fail(1, "未找到上级区域")
        return ok(JSONArray(level.map {
            if (type == "room") JSONObject().put("customerid", it.getString("customerid")).put("hm", it.getString("hm"))
            else JSONObject().put("subeuuid", it.getString("id")).put("name", it.getString("name"))
        }))
    }

    private fun rooms(): List<JSONObject> = config.getJSONArray("dists").objectList().flatMap { it.getJSONArray("aparts").objectList() }
        .flatMap { it.getJSONArray("floors").objectList() }.flatMap { it.getJSONArray("rooms").objectList() }

    private fun withRoom(form: Map<String, String>, action: (JSONObject) -> StubResponse): StubResponse {
        val room = rooms().firstOrNull { it.getString("customerid") == form["customerid"] } ?: return fail(1, "用户不存在")
        return action(room)
    }

    private fun today() = LocalDate.now(zone)
    private fun since(room: JSONObject): LocalDate? = room.optString("since").takeIf { it.isNotBlank() && it != "null" }?.let(LocalDate::parse)
    private fun round(value: Double) = (value * 100).roundToLong() / 100.0
    private val price get() = config.getDouble("price")

    /** The kWh a room used on a day: its daily figure varied by a stable per-room, per-day factor. */
    private fun dayKwh(room: JSONObject, day: LocalDate): Double? {
        val start = since(room) ?: return null
        if (day < start || day > today()) return null
        val kwh = room.getDouble("dailyKwh") * (0.6 + 0.8 * unit(room.getString("customerid") + day))
        // Today's reading is still running: the part of the day gone so far.
        return round(if (day == today()) kwh * LocalTime.now(zone).toSecondOfDay() / 86_400 else kwh)
    }

    private fun monthKwh(room: JSONObject, month: YearMonth): Double? {
        val days = (1..month.lengthOfMonth()).mapNotNull { dayKwh(room, month.atDay(it)) }
        return if (days.isEmpty()) null else round(days.sum())
    }

    private fun currentMonth(room: JSONObject): StubResponse {
        val kwh = monthKwh(room, YearMonth.from(today())) ?: return fail(10, "暂无当月信息")
        return ok(JSONObject().put("curMonth", JSONObject().put("energyzong", kwh).put("fee", round(kwh * price))))
    }

    private fun usage(room: JSONObject): StubResponse {
        val format = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        val days = (0..30L).mapNotNull { back ->
            val day = today().minusDays(back)
            dayKwh(room, day)?.let { JSONObject().put("datatime", day.format(format) + " 00:00:00").put("zong", it) }
        }
        return ok(JSONObject().put("dayUseList", JSONArray(days)))
    }

    /** Closed months, newest first, six a page. */
    private fun closedMonths(room: JSONObject): List<YearMonth> {
        val start = since(room)?.let(YearMonth::from) ?: return emptyList()
        return generateSequence(YearMonth.from(today()).minusMonths(1)) { it.minusMonths(1) }.takeWhile { it >= start }.toList()
    }

    private fun monthList(room: JSONObject, page: Int): StubResponse {
        val months = closedMonths(room).drop(page * 6).take(6)
        return ok(JSONObject().put("briefList", JSONArray(months.mapNotNull { month ->
            monthKwh(room, month)?.let { JSONObject().put("datatime", month.toString()).put("energyzong", it).put("fee", round(it * price)) }
        })))
    }

    private fun billDetail(room: JSONObject, date: String): StubResponse {
        val month = runCatching { YearMonth.parse(date) }.getOrNull() ?: return fail(1, "参数错误")
        if (month !in closedMonths(room)) return fail(10, "月账单未出，请返回")
        val kwh = monthKwh(room, month) ?: return fail(10, "月账单未出，请返回")
        val hm = room.getString("hm")
        val meters = config.getJSONArray("meters").objectList().map { meter ->
            val energy = round(kwh * meter.getDouble("share"))
            JSONObject().put("pointname", "$hm-${meter.getString("name")}").put("data", JSONObject().put("energy", energy).put("total", round(energy * price)))
        }
        return ok(JSONObject().put("top", JSONObject().put("datatime", month.toString()).put("hm", hm).put("cost", round(kwh * price)))
            .put("list", JSONArray(meters)).put("checked", true))
    }
}
