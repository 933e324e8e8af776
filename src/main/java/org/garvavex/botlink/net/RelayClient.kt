/*
 * Keeps one WebSocket to the relay open while running. start() calls connect(), which opens the
 * socket and sends a listen join for the pairing's room once it is open. The relay's text reply
 * carries a meter, and that meter decides whether the session counts as joined or is closed for
 * quota. Incoming binary frames are reassembled and their type-10 payloads go to onEnvelope, while
 * sendEnvelope wraps outgoing ciphertext the same way. A generation counter ties each watchdog to
 * one connect attempt, and a close or failure of the current socket clears state and schedules a
 * delayed reconnect.
 */
package org.garvavex.botlink.net

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.garvavex.botlink.pairing.Pairing
import org.garvavex.botlink.pairing.PairingStore
import org.garvavex.botlink.protocol.Relay

/**
 * The phone's session to the FlipSend relay for BotLink.
 *
 * One outbound WebSocket that joins the pairing's room as a listener and
 * exchanges `type 10` control envelopes.
 *
 * Every connect bumps a generation and arms a handshake watchdog that closes
 * the socket (and thus retries) if the relay never confirms the join.
 * Reconnect uses an escalating schedule. WebSocket pings plus the handshake
 * watchdog cover liveness.
 *
 * Threading: OkHttp callbacks run off the main thread. [onEnvelope] / [onStatus]
 * are invoked from those threads.
 */
class RelayClient(
    private val pairing: () -> Pairing,
    private val credential: () -> Relay.Credential,
    private val onEnvelope: (ciphertext: ByteArray) -> Unit,
    /** joined = whether the relay is joined and not blocked; blocked/usage is surfaced in [status]. */
    private val onStatus: (joined: Boolean, status: String, meter: Relay.Meter?) -> Unit,
) {
    /**
     * Pings every 20 seconds check the long-lived socket, and a read timeout of zero turns the
     * read timeout off, so a quiet room is not treated as a dead connection.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Gates connect() and scheduleReconnect(): once stop() clears it, no new connection is made.
     */
    private val running = AtomicBoolean(false)
    /**
     * Bumped on every connect, join, stop and nudge; a handshake watchdog acts only if the value
     * still equals the one it was armed with.
     */
    private val generation = AtomicInteger(0)
    @Volatile private var socket: WebSocket? = null
    private var joined = false
    private var meter: Relay.Meter? = null
    /**
     * Index into DELAYS; reset on start and on every confirmed join, so the first reconnect after
     * a good session waits 0 ms.
     */
    private var attempt = 0

    fun start() {
        // compareAndSet makes a second start() while running a no-op, so two connect chains never
        // run at once.
        if (!running.compareAndSet(false, true)) return
        attempt = 0
        connect()
    }

    fun stop() {
        running.set(false)
        joined = false
        // The new generation makes any pending watchdog return without closing.
        generation.incrementAndGet()
        // socket is nulled right after close, so the old socket's onClosed fails its identity
        // check and schedules no reconnect.
        socket?.close(1000, "stop")
        socket = null
    }

    /** Drop the current socket and rejoin the room. */
    @Synchronized
    fun nudge() {
        if (!running.get()) return
        // The old socket's callbacks are ignored once socket points elsewhere, so this rejoin
        // never triggers a second, scheduled reconnect.
        generation.incrementAndGet()
        joined = false
        socket?.close(1000, "rejoin")
        socket = null
        connect()
    }

    /**
     * Send one opaque control envelope [ciphertext] to the room. Returns false
     * if the relay is down or the allowance is exhausted.
     */
    fun sendEnvelope(ciphertext: ByteArray): Boolean {
        val ws = socket ?: return false
        // A socket that is open but not yet joined, or joined but over the allowance, refuses to
        // send.
        if (!joined || blocked()) return false
        return ws.send(Relay.encodeFrame(10, ciphertext).toByteString())
    }

    /** Relay up + joined + not blocked by the quota. */
    fun isUp(): Boolean = joined && socket != null && !blocked()

    private fun blocked(): Boolean {
        val c = credential()
        return Relay.blocked(meter, Relay.allowance(c.email, c.elite, c.productId))
    }

    private fun connect() {
        if (!running.get()) return
        onStatus(false, "Connecting to FlipSend relay…", meter)
        val request = Request.Builder().url(RELAY_URL).build()
        // The watchdog for this socket is armed with this value, so a later join or reconnect
        // disarms it.
        val gen = generation.incrementAndGet()

        socket = http.newWebSocket(request, object : WebSocketListener() {
            // Each socket has its own assembler, so partial frames from a dropped socket never mix
            // with the next one's.
            private val assembler = Relay.FrameAssembler()

            override fun onOpen(webSocket: WebSocket, response: Response) {
                val p = pairing()
                // Stamp the app id and a quota key derived from the pairing secret.
                val cred = credential().copy(
                    appId = "org.garvavex.botlink",
                    quotaKey = Relay.quotaKey(p.secret),
                )
                webSocket.send(Relay.joinMessage(p.roomId, "listen", cred))
                armHandshake(webSocket, gen)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A reply on a socket that stop() or nudge() replaced is ignored, like its close.
                if (socket !== webSocket) return
                // Text messages that do not parse as a meter are ignored.
                val reply = Relay.parseMeter(text) ?: return
                meter = reply
                // A reply with ok set and no quota error marks the socket joined, even when the
                // allowance is used up; that case reports joined=false through onStatus, and
                // sendEnvelope/isUp refuse.
                if (reply.ok && reply.error != "quota") {
                    joined = true
                    attempt = 0
                    generation.incrementAndGet() // disarm handshake watchdog
                    val a = allowance()
                    val s = if (Relay.blocked(reply, a)) Relay.quotaNotice(reply, a)
                    else "Relay up · ${Relay.usageLine(reply, a)}"
                    onStatus(!Relay.blocked(reply, a), s, reply)
                } else {
                    joined = false
                    val a = allowance()
                    onStatus(false, Relay.quotaNotice(reply, a), reply)
                    // This close reaches onClosed, which schedules a reconnect on the usual delay
                    // table.
                    webSocket.close(1000, "quota")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                for (frame in assembler.push(bytes.toByteArray())) {
                    // Empty type-10 payloads are dropped rather than passed on.
                    if (frame.type == 10 && frame.payload.isNotEmpty()) {
                        onEnvelope(frame.payload)
                    }
                    // Other frame types are ignored here.
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the peer's close completes the close handshake so onClosed runs.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Only the current socket may clear state and reconnect; sockets replaced by
                // stop() or nudge() are ignored.
                if (socket !== webSocket) return
                socket = null
                joined = false
                onStatus(false, "Relay closed ($code)", meter)
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure is ignored only when a different socket has replaced this one; with
                // socket already null it is still handled.
                if (socket !== webSocket && socket != null) return
                socket = null
                joined = false
                onStatus(false, "Relay down: ${t.message ?: t.javaClass.simpleName}", meter)
                scheduleReconnect()
            }
        })
    }

    private fun allowance(): Relay.Allowance {
        val c = credential()
        return Relay.allowance(c.email, c.elite, c.productId)
    }

    /** Watchdog thread: close the socket if the relay hasn't confirmed the join within [HANDSHAKE_MS]. */
    private fun armHandshake(webSocket: WebSocket, gen: Int) {
        // One short-lived daemon thread per connect; an interrupt ends it without closing
        // anything.
        val t = Thread({
            try {
                Thread.sleep(HANDSHAKE_MS)
            } catch (_: InterruptedException) {
                return@Thread
            }
            if (running.get() && generation.get() == gen && !joined) {
                webSocket.close(1000, "handshake")
            }
        }, "botlink-relay-hs")
        t.isDaemon = true
        t.start()
    }

    private fun scheduleReconnect() {
        if (!running.get()) return
        // Attempts 0 to 5 wait 0, 2, 5, 10, 15 and 20 seconds; attempt then stays at 5, so every
        // later wait is 20 s.
        val delay = DELAYS[attempt.coerceAtMost(DELAYS.lastIndex)]
        if (attempt < DELAYS.lastIndex) attempt++
        val t = Thread({
            try {
                Thread.sleep(delay)
            } catch (_: InterruptedException) {
                return@Thread
            }
            // The socket==null check skips this connect if a nudge() already opened a new socket;
            // the lock keeps a nudge() from opening one between the check and connect().
            synchronized(this) { if (running.get() && socket == null) connect() }
        }, "botlink-relay-re")
        t.isDaemon = true
        t.start()
    }

    companion object {
        private const val TAG = "BotLinkRelay"
        /** The botlink.relay system property points the link at another relay, such as the stand-in. */
        private val RELAY_URL = System.getProperty("botlink.relay") ?: PairingStore.PUBLIC_RELAY
        private const val HANDSHAKE_MS = 20_000L
        private val DELAYS = longArrayOf(0, 2_000, 5_000, 10_000, 15_000, 20_000)

        /**
         * Logs the relay target once, when the companion object is first initialised.
         */
        init {
            Log.d(TAG, "relay target $RELAY_URL")
        }
    }
}
