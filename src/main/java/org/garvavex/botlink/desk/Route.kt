/*
 * Reads hop lists from JSON and renders them as arrow-joined text, either names only or names with
 * ids.
 */
package org.garvavex.botlink.desk

import org.json.JSONArray

/** Route helpers: parse hops and format them for display. */
object Route {
    /** Parse the wire `route:[{name,id}]` into hops (empty/blank entries dropped). */
    fun parse(a: JSONArray?): List<Hop> = buildList {
        // A missing array yields an empty list.
        if (a == null) return@buildList
        for (i in 0 until a.length()) {
            // Elements that are not objects are skipped.
            val o = a.optJSONObject(i) ?: continue
            val n = o.optString("name"); val id = o.optString("id")
            // A hop is kept only when both name and id are non-blank.
            if (n.isNotBlank() && id.isNotBlank()) add(Hop(n, id))
        }
    }

    /** Short route line: names joined by → when there are at least two hops, else `fallback`. */
    fun text(route: List<Hop>, fallback: String): String =
        if (route.size >= 2) route.joinToString(" → ") { it.name } else fallback

    /** Full route including hop ids. */
    fun full(route: List<Hop>): String = route.joinToString(" → ") { "${it.name} (${it.id})" }
}
