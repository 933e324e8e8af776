/*
 * Stand-in for the PC companion, which this machine lacks. From the pairing code the phone shows,
 * it works out the room and key as the app does, connects to the phone's LAN port with the hello
 * handshake, or joins the relay stand-in's room, sends the envelopes it is given as encrypted
 * type-10 frames, and prints and keeps every envelope the phone sends back.
 *
 *     PcCompanion <pairing code> lan <phone host>   |   PcCompanion <pairing code> relay <ws url>
 *
 * then one JSON envelope per line on standard input.
 */
package org.garvavex.botlink

import java.io.InputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.garvavex.botlink.crypto.NoteCrypto
import org.garvavex.botlink.pairing.PairingStore
import org.garvavex.botlink.protocol.Relay
import org.garvavex.botlink.protocol.Wire
import org.json.JSONObject

class PcCompanion(pairingCode: String) {
    private val secret = PairingStore.parseDisplayOrHex(pairingCode)
    val roomId = NoteCrypto.roomId(secret)
    private val key = NoteCrypto.aesKey(secret)
    val received = LinkedBlockingQueue<JSONObject>()
    private var socket: Socket? = null
    private var relay: WebSocket? = null

    /** Hello, hello-ok, then frames until the phone hangs up. */
    fun connectLan(host: String, port: Int = 18766) {
        val s = Socket(host, port)
        socket = s
        s.getOutputStream().write((Wire.hello("pc", roomId) + "\n").toByteArray())
        val reply = Wire.parse(readLine(s.getInputStream()))
        check(reply?.optString("op") == "hello-ok") { "phone refused the hello" }
        Thread {
            val assembler = Relay.FrameAssembler()
            val buf = ByteArray(8192)
            val input = s.getInputStream()
            while (true) {
                val n = try { input.read(buf) } catch (_: Exception) { -1 }
                if (n < 0) break
                assembler.push(buf.copyOf(n)).forEach(::onFrame)
            }
        }.apply { isDaemon = true }.start()
    }

    fun joinRelay(url: String) {
        val assembler = Relay.FrameAssembler()
        val joined = LinkedBlockingQueue<String>()
        relay = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                webSocket.send(Relay.joinMessage(roomId, "send",
                    Relay.Credential(appId = "pc", quotaKey = Relay.quotaKey(secret))))
            }
            override fun onMessage(webSocket: WebSocket, text: String) { joined.add(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                assembler.push(bytes.toByteArray()).forEach(::onFrame)
            }
        })
        checkNotNull(joined.poll(10, TimeUnit.SECONDS)) { "relay did not answer the join" }
    }

    fun send(envelope: JSONObject) =
        sendRaw(Relay.encodeFrame(10, NoteCrypto.encryptRaw(key, envelope.toString().toByteArray())))

    /** A frame as given, for what the phone must refuse. */
    fun sendRaw(frame: ByteArray) {
        socket?.getOutputStream()?.apply { write(frame); flush() }
        relay?.send(frame.toByteString())
    }

    /** The next envelope from the phone, or null after [seconds]. */
    fun next(seconds: Long = 10): JSONObject? = received.poll(seconds, TimeUnit.SECONDS)

    fun close() {
        socket?.close()
        relay?.close(1000, "bye")
    }

    private fun onFrame(frame: Relay.Frame) {
        if (frame.type != 10) return
        val envelope = JSONObject(String(NoteCrypto.decryptRaw(key, frame.payload)))
        println("phone: $envelope")
        received.add(envelope)
    }

    private fun readLine(input: InputStream): String {
        val out = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0 || b == '\n'.code) return out.toString()
            out.append(b.toChar())
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val pc = PcCompanion(args[0])
            if (args[1] == "lan") pc.connectLan(args[2]) else pc.joinRelay(args[2])
            println("joined room ${pc.roomId}")
            generateSequence(::readLine).filter { it.isNotBlank() }.forEach { pc.send(JSONObject(it)) }
        }
    }
}
