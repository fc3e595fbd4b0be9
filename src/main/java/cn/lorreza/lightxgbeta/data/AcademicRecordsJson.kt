/*
 * Converts an AcademicSnapshot to JSON text and back with org.json, with encode and decode using
 * the same keys. Label/value pairs are stored as arrays of objects with label and value keys. The
 * term is written only when present and reads back as null when absent.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.AcademicItem
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import org.json.JSONArray
import org.json.JSONObject

internal object AcademicRecordsJson {
    private fun fields(values: List<Pair<String, String>>): JSONArray = values.map {
        JSONObject().put("label", it.first).put("value", it.second)
    }.jsonArray()

    /**
     * A null or absent array gives an empty list, and each element must hold both a label and a
     * value string.
     */
    private fun decodeFields(a: JSONArray?): List<Pair<String, String>> = a?.objects().orEmpty().map {
        it.getString("label") to it.getString("value")
    }

    fun encode(s: AcademicSnapshot): String = JSONObject().apply {
        put("updated", s.updated)
        put("summary", fields(s.summary))
        s.term?.let { put("term", JSONObject().put("year", it.year).put("semester", it.semester)) }
        put("items", s.items.map {
            JSONObject().put("id", it.id).put("title", it.title)
                .put("fields", fields(it.fields)).put("year", it.year)
                .put("semester", it.semester).put("category", it.category)
                .put("order", it.order).put("isNew", it.isNew)
        }.jsonArray())
    }.toString()

    /**
     * Items and updated are required and throw JSONException when absent. Missing item scalars
     * fall back to org.json defaults, so a missing year reads as an empty string, semester as 0
     * and isNew as false.
     */
    fun decode(text: String): AcademicSnapshot = JSONObject(text).let { o ->
        AcademicSnapshot(
            items = o.getJSONArray("items").objects().map { i ->
                AcademicItem(i.getString("id"), i.getString("title"), decodeFields(i.optJSONArray("fields")),
                    i.optString("year"), i.optInt("semester"), i.optString("category"), i.optString("order"), i.optBoolean("isNew"))
            },
            updated = o.getLong("updated"),
            summary = decodeFields(o.optJSONArray("summary")),
            term = o.optJSONObject("term")?.let { SchoolTerm(it.getString("year"), it.getInt("semester")) })
    }
}
