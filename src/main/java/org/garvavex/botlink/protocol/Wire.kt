/*
 * Builds the hello and hello-ok handshake frames, which differ only in op and share version and
 * app values, and turns incoming text lines into JSON objects.
 */
package org.garvavex.botlink.protocol

import org.json.JSONObject

/**
 * Wire constants + hello envelope builders. Hello frames carry { v:1, op, app:"botlink", role, room }.
 */
object Wire {
    const val VERSION = 1
    const val APP = "botlink"

    fun hello(role: String, room: String): String =
        JSONObject().put("v", VERSION).put("op", "hello").put("app", APP)
            .put("role", role).put("room", room).toString()

    fun helloOk(role: String, room: String): String =
        JSONObject().put("v", VERSION).put("op", "hello-ok").put("app", APP)
            .put("role", role).put("room", room).toString()

    /** Returns the parsed frame, or null if it isn't valid JSON. */
    fun parse(line: String): JSONObject? = try {
        // Text that is not a JSON object, including a JSON array, makes the constructor throw, so
        // the caller gets null.
        JSONObject(line)
    } catch (_: Exception) {
        null
    }
}
