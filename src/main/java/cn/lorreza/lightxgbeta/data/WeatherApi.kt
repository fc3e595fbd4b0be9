/*
 * Queries the AMap weather REST endpoint twice per city, once for live conditions and once for the
 * forecast, and merges both into one Weather. fetchWeather makes each call and throws
 * CampusApiException unless status is "1". encode and decode use the same field names so a stored
 * string round-trips.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Forecast
import cn.lorreza.lightxgbeta.domain.Weather
import org.json.JSONObject

object WeatherApi {
    /** 通过高德天气接口查询；城市必须是 6 位城市编码。 */
    fun query(key: String, city: String): Weather = RequestDiagnostics.capture("天气查询") {
        require(key.isNotBlank()); require(city.matches(Regex("[0-9]{6}")))
        // The base request supplies current conditions from the first lives entry. The all request
        // below supplies the forecasts.
        val live = fetchWeather(key, city, "base").getJSONArray("lives").getJSONObject(0)
        val prediction = fetchWeather(key, city, "all").getJSONArray("forecasts").getJSONObject(0)
        val casts = prediction.getJSONArray("casts")
        Weather(
            city = live.getString("city"), temperature = live.getString("temperature"),
            description = live.getString("weather"), humidity = live.optString("humidity"),
            wind = live.optString("winddirection") + "风 " + live.optString("windpower") + "级",
            reportTime = live.getString("reporttime"),
            forecast = casts.objects().map {
                // Each cast maps to Forecast(date, day, night, high, low) in this order, the same
                // order decode reads back.
                Forecast(it.getString("date"), it.getString("dayweather"), it.getString("nightweather"), it.getString("daytemp"), it.getString("nighttemp"))
            },
            updated = System.currentTimeMillis(),
            forecastReportTime = prediction.optString("reporttime"))
    }

    private fun fetchWeather(key: String, city: String, extensions: String): JSONObject {
        val response = JSONObject(Http.request("https://restapi.amap.com/v3/weather/weatherInfo?" + Http.form(mapOf("key" to key, "city" to city, "extensions" to extensions, "output" to "JSON"))))
        // A missing status field also fails this check. The API's infocode is put into the
        // message.
        if (response.optString("status") != "1")
            throw CampusApiException("天气查询失败，请检查 Key 和城市编码（${response.optString("infocode")}）")
        return response
    }

    /** 把天气结果序列化为 JSON 字符串，与 decode 对应。 */
    fun encode(w: Weather): String = JSONObject().apply {
        put("city", w.city); put("temperature", w.temperature); put("description", w.description)
        put("humidity", w.humidity); put("wind", w.wind); put("reportTime", w.reportTime)
        put("updated", w.updated); put("forecastReportTime", w.forecastReportTime)
        put("history", jsonArray(w.history.map { JSONObject().put("date", it.date).put("day", it.day).put("night", it.night).put("high", it.high).put("low", it.low) }))
        put("forecast", jsonArray(w.forecast.map { JSONObject().put("date", it.date).put("day", it.day).put("night", it.night).put("high", it.high).put("low", it.low) }))
    }.toString()

    /**
     * Arguments are positional and must follow Weather's constructor order. forecastReportTime is
     * read leniently, while missing required fields throw JSONException.
     */
    fun decode(s: String): Weather = JSONObject(s).let {
        Weather(
            it.getString("city"), it.getString("temperature"), it.getString("description"),
            it.getString("humidity"), it.getString("wind"), it.getString("reportTime"),
            it.getJSONArray("forecast").objects().map { day ->
                Forecast(day.getString("date"), day.getString("day"), day.getString("night"), day.getString("high"), day.getString("low"))
            }, it.getLong("updated"), it.optString("forecastReportTime"),
            it.optJSONArray("history")?.objects()?.map { day ->
                Forecast(day.getString("date"), day.getString("day"), day.getString("night"), day.getString("high"), day.getString("low"))
            } ?: emptyList())
    }
}
