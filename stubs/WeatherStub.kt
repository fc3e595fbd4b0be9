// Stand-in for AMap's weather API, GET https://restapi.amap.com/v3/weather/weatherInfo: checks the key against
// data.json's "weather.keys", answers extensions=base (live conditions) and all (four-day forecast) for a known
// 6-digit city code with figures computed from the city's climate in data.json and the date; a bad key or city gives
// status "0" with AMap's infocode.
package stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class WeatherStub(private val data: StubData) {
    // The real service answers in China time, the phone's own zone; the host's default zone stands in for it.
    private val zone get() = ZoneId.systemDefault()

    fun answer(request: StubRequest): StubResponse {
        if (request.path != "/v3/weather/weatherInfo") return StubResponse.notFound(request)
        val config = data.weather
        val key = request.query["key"].orEmpty()
        if (key !in config.getJSONArray("keys").stringList()) return error("INVALID_USER_KEY", "10001")
        val code = request.query["city"].orEmpty()
        val city = config.getJSONObject("cities").optJSONObject(code) ?: return error("INVALID_PARAMS", "20000")
        val now = LocalDateTime.now(zone)
        val report = now.withMinute(now.minute / 30 * 30).withSecond(0).withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val result = JSONObject().put("status", "1").put("count", "1").put("info", "OK").put("infocode", "10000")
        return when (request.query["extensions"] ?: "base") {
            "base" -> {
                val today = day(code, city, now.toLocalDate())
                // Warmest at 14:00, coolest at 02:00.
                val hourShare = 1 - kotlin.math.abs(((now.hour - 14 + 24) % 24) - 12) / 12.0
                val temperature = (today.low + (today.high - today.low) * hourShare).roundToInt()
                val live = JSONObject().put("province", city.getString("province")).put("city", city.getString("city")).put("adcode", code)
                    .put("weather", if (now.hour in 6..17) today.day else today.night).put("temperature", temperature.toString())
                    .put("winddirection", today.windDirection).put("windpower", today.windPower)
                    .put("humidity", (city.getInt("humidity") + (unit("$code|$report|h") * 20 - 10).roundToInt()).coerceIn(5, 100).toString())
                    .put("reporttime", report).put("temperature_float", "$temperature.0")
                StubResponse.json(result.put("lives", JSONArray().put(live)))
            }
            "all" -> {
                val casts = (0L..3L).map { offset ->
                    val date = now.toLocalDate().plusDays(offset)
                    val d = day(code, city, date)
                    JSONObject().put("date", date.toString()).put("week", date.dayOfWeek.value.toString())
                        .put("dayweather", d.day).put("nightweather", d.night).put("daytemp", d.high.toString()).put("nighttemp", d.low.toString())
                        .put("daywind", d.windDirection).put("nightwind", d.windDirection).put("daypower", d.windPower).put("nightpower", d.windPower)
                }
                val forecast = JSONObject().put("city", city.getString("city")).put("adcode", code).put("province", city.getString("province"))
                    .put("reporttime", report).put("casts", JSONArray(casts))
                StubResponse.json(result.put("forecasts", JSONArray().put(forecast)))
            }
            else -> error("INVALID_PARAMS", "20000")
        }
    }

    private class Day(val day: String, val night: String, val high: Int, val low: Int, val windDirection: String, val windPower: String)

    /** One day's weather for a city, from its base temperature and weather kinds, varied by date. */
    private fun day(code: String, city: JSONObject, date: LocalDate): Day {
        val kinds = city.getJSONArray("kinds").stringList()
        val directions = listOf("东", "南", "西", "北", "东北", "东南", "西南", "西北")
        val base = city.getInt("baseTemp") + (unit("$code|$date|t") * 6 - 3).roundToInt()
        return Day(
            kinds[(unit("$code|$date|d") * kinds.size).toInt()], kinds[(unit("$code|$date|n") * kinds.size).toInt()],
            base + 4, base - 3 - (unit("$code|$date|l") * 3).toInt(),
            directions[(unit("$code|$date|w") * directions.size).toInt()], "≤${1 + (unit("$code|$date|p") * 4).toInt()}",
        )
    }

    private fun error(info: String, code: String) =
        StubResponse.json(JSONObject().put("status", "0").put("info", info).put("infocode", code))
}
