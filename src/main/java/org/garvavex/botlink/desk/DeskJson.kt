/*
 * Converts desk JSON to plain Kotlin maps and lists and back, so mandates and approvals can be
 * read as maps and sent again unchanged.
 */
package org.garvavex.botlink.desk

import org.json.JSONArray
import org.json.JSONObject

object DeskJson {
    fun toMap(o: JSONObject): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for (key in o.keys()) out[key] = plain(o.get(key))
        return out
    }

    fun toJson(map: Map<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((key, value) in map) o.put(key, json(value))
        return o
    }

    private fun plain(v: Any): Any = when (v) {
        is JSONObject -> toMap(v)
        is JSONArray -> List(v.length()) { plain(v.get(it)) }
        else -> v
    }

    private fun json(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), json(x)) } }
        is List<*> -> JSONArray().also { a -> v.forEach { a.put(json(it)) } }
        else -> v
    }
}
