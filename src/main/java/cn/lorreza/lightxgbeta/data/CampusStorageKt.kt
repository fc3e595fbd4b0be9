/*
 * Adds small helpers between Kotlin collections and org.json types; the readers return an empty
 * list or null for a missing key instead of throwing.
 */
@file:JvmName("CampusStorageKt")

package cn.lorreza.lightxgbeta.data

import org.json.JSONArray
import org.json.JSONObject

fun Iterable<*>.jsonArray() = JSONArray().also { array -> forEach(array::put) }
@JvmName("jsonArrayOf") fun jsonArray(values: Iterable<*>) = values.jsonArray()
fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
fun JSONObject.strings(key: String) = optJSONArray(key)?.let { values -> (0 until values.length()).map(values::getString) } ?: emptyList()
/**
 * Reads the value as a string before parsing, so both 3 and "3" become 3.0, and any non-numeric
 * text gives null.
 */
fun JSONObject.number(key: String) = takeIf { has(key) && !isNull(key) }?.optString(key)?.toDoubleOrNull()
