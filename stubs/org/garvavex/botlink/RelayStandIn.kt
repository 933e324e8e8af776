/*
 * Stand-in for the relay server, which this machine lacks. It serves WebSockets on a local port
 * through MockWebServer: a text join puts the socket in its room and is answered with the meter
 * (tier, bytes used under the join's quota key, limit), and each binary frame counts against that
 * key and goes to the room's other sockets. At the limit, joins are answered with the "quota"
 * error and frames are dropped. It grants only the free tier.
 *
 *     RelayStandIn [port] [limit bytes]
 */
package org.garvavex.botlink

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.garvavex.botlink.protocol.Wire
import org.json.JSONObject

class RelayStandIn(private val limit: Long = 100_000_000L) {
    private val server = MockWebServer()
    private val rooms = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val used = ConcurrentHashMap<String, Long>()

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse().withWebSocketUpgrade(Member())
        }
        server.start(port)
        return "ws://127.0.0.1:${server.port}/v1"
    }

    fun stop() = server.shutdown()

    private inner class Member : WebSocketListener() {
        private var room = ""
        private var quotaKey = ""

        override fun onMessage(webSocket: WebSocket, text: String) {
            val join = Wire.parse(text) ?: return
            if (join.optString("op") != "join") return
            room = join.optString("room")
            quotaKey = join.optString("quotaKey").ifBlank { room }
            val spent = used[quotaKey] ?: 0L
            val meter = JSONObject().put("ok", spent < limit).put("tier", "free").put("used", spent)
                .put("limit", limit).put("enforced", true)
            if (spent >= limit) {
                webSocket.send(meter.put("error", "quota").toString())
                return
            }
            rooms.getOrPut(room) { ConcurrentHashMap.newKeySet() }.add(webSocket)
            webSocket.send(meter.toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val members = rooms[room] ?: return
            if (webSocket !in members) return
            val spent = used.merge(quotaKey, bytes.size.toLong(), Long::plus)!!
            if (spent > limit) return
            members.filter { it !== webSocket }.forEach { it.send(bytes) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            rooms[room]?.remove(webSocket)
            webSocket.close(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            rooms[room]?.remove(webSocket)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayStandIn(args.getOrNull(1)?.toLong() ?: 100_000_000L)
            println("relay stand-in on ${relay.start(args.getOrNull(0)?.toInt() ?: 18780)}")
            Thread.currentThread().join()
        }
    }
}
