/*
 * Runs a one-client TCP listener on a background daemon thread and re-creates the server socket
 * after each client or error until stop is called. An accepted client must first send a hello
 * line, parsed by Wire, whose room matches the current pairing. The phone replies with a hello-ok
 * line, then reads frames and hands type 10 payloads to onEnvelope. sendEnvelope writes outgoing
 * ciphertext on the caller's thread, or on a writer thread when called from the main thread.
 * onPeer reports link changes and status text, and server, peer and output are shared between the
 * listener thread and callers.
 */
package org.garvavex.botlink.net

import android.os.Looper
import android.util.Log
import org.garvavex.botlink.pairing.Pairing
import org.garvavex.botlink.pairing.PairingStore
import org.garvavex.botlink.protocol.Relay
import org.garvavex.botlink.protocol.Wire
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Optional LAN companion link. The phone listens on TCP port 18766; the PC companion
 * connects, sends a `hello` line for the room, then exchanges length-prefixed
 * ciphertext frames (type 10).
 */
class LanHost(
    private val pairing: () -> Pairing,
    private val onEnvelope: (ByteArray) -> Unit,
    private val onPeer: (up: Boolean, status: String) -> Unit,
) {
    @Volatile private var server: ServerSocket? = null
    /**
     * peer and output are set by handleClient on the listener thread and cleared on disconnect or
     * stop. sendEnvelope and isPeerUp treat a non-null output as a live link.
     */
    @Volatile private var peer: Socket? = null
    @Volatile private var output: OutputStream? = null
    /**
     * Stops a second start from spawning another listener while one is running.
     */
    private val running = AtomicBoolean(false)
    /**
     * The current listener thread, cleared by stop. The accept and read loops check it, so a loop
     * that stop ended exits even when start has already spawned the next one.
     */
    @Volatile private var listener: Thread? = null
    /**
     * A single daemon thread runs writes queued from the main thread, keeping blocking socket I/O
     * off it, since Android forbids network calls there.
     */
    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "botlink-lan-write").apply { isDaemon = true }
    }

    @Volatile var localIpv4: String? = null
        private set

    fun start() {
        // compareAndSet turns repeated start calls into no-ops while a listener is running.
        if (!running.compareAndSet(false, true)) return
        Thread(::loop, "botlink-lan").apply { isDaemon = true; listener = this }.start()
    }

    fun stop() {
        // The listener is cleared first, so the loops exit instead of retrying. Closing the server
        // makes a pending accept throw, and that exception is then ignored because the loop is no
        // longer live.
        listener = null
        running.set(false)
        try { peer?.close() } catch (_: Exception) {}
        try { server?.close() } catch (_: Exception) {}
        peer = null
        output = null
        server = null
    }

    /** Sends an envelope ciphertext to the companion; on the main thread the write is queued. */
    fun sendEnvelope(ciphertext: ByteArray): Boolean {
        // Returns false at once while no client socket is attached.
        if (output == null) return false
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A queued write reports true immediately; a later failure is only logged.
            writer.execute { writeEnvelope(ciphertext) }
            return true
        }
        return writeEnvelope(ciphertext)
    }

    /**
     * Synchronized so frames from the writer thread and other callers cannot interleave on the
     * stream.
     */
    @Synchronized
    private fun writeEnvelope(ciphertext: ByteArray): Boolean {
        val out = output ?: return false
        return try {
            // Relay.encodeFrame wraps the ciphertext as type 10, the only type the read loop
            // passes on.
            out.write(Relay.encodeFrame(10, ciphertext))
            out.flush()
            true
        } catch (e: Exception) {
            Log.w(TAG, "LAN send failed", e)
            false
        }
    }

    val isPeerUp: Boolean
        get() = peer != null && peer?.isConnected == true && output != null

    /** True on the listener thread that start spawned, until stop. */
    private fun live(): Boolean = listener === Thread.currentThread()

    private fun loop() {
        while (live()) {
            try {
                localIpv4 = firstIpv4()
                // A fresh server on fixed port 18766 each cycle, closed in finally after the
                // client ends, so only one companion is served at a time.
                val srv = ServerSocket(PairingStore.LAN_PORT)
                server = srv
                onPeer(false, "Listening on ${localIpv4 ?: "wifi"}:${PairingStore.LAN_PORT}")
                val sock = srv.accept()
                // If stop ran while accept was returning, the new socket and this loop's server are
                // dropped and the loop exits.
                if (!live()) {
                    sock.close()
                    srv.close()
                    break
                }
                handleClient(sock)
            } catch (e: Exception) {
                if (live()) {
                    Log.w(TAG, "LAN listener", e)
                    onPeer(false, "LAN error: ${e.message ?: e.javaClass.simpleName}")
                    // The 1500 ms pause keeps a failing bind or accept from retrying in a tight
                    // loop.
                    try { Thread.sleep(1500) } catch (_: InterruptedException) {}
                }
            } finally {
                // An ended loop leaves the server alone, since it may be the next listener's.
                if (live()) {
                    try { server?.close() } catch (_: Exception) {}
                    server = null
                }
            }
        }
    }

    private fun handleClient(sock: Socket) {
        // handleClient blocks the listener thread for the whole session; the next accept happens
        // only after it returns.
        peer = sock
        val input = sock.getInputStream()
        val out = sock.getOutputStream()
        output = out
        // The pairing is read once per connection, so a room change takes effect with the next
        // client.
        val p = pairing()
        try {
            val helloLine = readLine(input)
            if (helloLine.isEmpty()) throw IllegalStateException("empty hello")
            val hello = Wire.parse(helloLine) ?: throw IllegalStateException("bad hello")
            if (hello.optString("op") != "hello") throw IllegalStateException("expected hello")
            // Any hello failure throws into the catch below, which drops the client and reports it
            // disconnected.
            if (hello.optString("room") != p.roomId) throw IllegalStateException("room mismatch")
            // The reply is a single newline-terminated line, matching how the hello was read.
            out.write(Wire.helloOk("phone", p.roomId).toByteArray(Charsets.UTF_8))
            out.write('\n'.code)
            out.flush()
            onPeer(true, "PC companion on ${sock.inetAddress.hostAddress}")
            while (live()) {
                // A null frame (end of stream or a bad length) ends the session the same way a
                // drop does.
                val frame = readFrame(input) ?: break
                // Frames of other types and empty payloads are ignored.
                if (frame.type == 10 && frame.payload.isNotEmpty()) {
                    onEnvelope(frame.payload)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "LAN peer dropped", e)
        } finally {
            // output is cleared first so sendEnvelope and isPeerUp see the link as down before the
            // socket closes.
            output = null
            try { sock.close() } catch (_: Exception) {}
            peer = null
            onPeer(false, "PC companion disconnected")
        }
    }

    companion object {
        private const val TAG = "BotLinkLan"
        /**
         * 262144 bytes (256 KiB) caps both the hello line and each frame payload.
         */
        private const val MAX_PAYLOAD = 262144

        /**
         * Returns the first IPv4 non-loopback address on the first up, non-loopback interface that
         * has one, in enumeration order. Returns null if there is none.
         */
        fun firstIpv4(): String? {
            val en = NetworkInterface.getNetworkInterfaces() ?: return null
            while (en.hasMoreElements()) {
                val nif = en.nextElement()
                if (!nif.isUp || nif.isLoopback) continue
                val addrs = nif.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress
                    }
                }
            }
            return null
        }

        /** Reads up to '\n' or end of stream, dropping '\r'; lines longer than a frame payload are rejected. */
        private fun readLine(input: InputStream): String {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // End of stream also ends the line, so a client that closes without a newline
                // still yields what it sent, and an immediate close yields an empty string.
                if (b < 0 || b == '\n'.code) break
                if (b != '\r'.code) {
                    if (buf.size() >= MAX_PAYLOAD) throw IllegalStateException("line too long")
                    buf.write(b)
                }
            }
            return String(buf.toByteArray(), Charsets.UTF_8)
        }

        /** 12-byte header with a big-endian payload length at bytes 8..11, then the payload. */
        private fun readFrame(input: InputStream): Relay.Frame? {
            val head = ByteArray(Relay.HEADER)
            if (!readFully(input, head)) return null
            // Bytes 0..7 are passed untouched to Relay.decodeFrame. For example, bytes 00 00 01 00
            // at 8..11 give len 256.
            val len = ((head[8].toInt() and 0xff) shl 24) or
                ((head[9].toInt() and 0xff) shl 16) or
                ((head[10].toInt() and 0xff) shl 8) or
                (head[11].toInt() and 0xff)
            // len turns negative when byte 8 is 0x80 or higher, because that sets the Int sign
            // bit. Such lengths, and any above MAX_PAYLOAD, end the session.
            if (len < 0 || len > MAX_PAYLOAD) return null
            val body = ByteArray(len)
            if (len > 0 && !readFully(input, body)) return null
            // Header and body are joined again because Relay.decodeFrame takes the whole frame.
            val full = ByteArray(Relay.HEADER + len)
            System.arraycopy(head, 0, full, 0, Relay.HEADER)
            System.arraycopy(body, 0, full, Relay.HEADER, len)
            return Relay.decodeFrame(full)
        }

        private fun readFully(input: InputStream, buf: ByteArray): Boolean {
            var off = 0
            while (off < buf.size) {
                // read may return fewer bytes than requested, so the loop runs until the buffer is
                // full. A -1 before that means the peer closed mid-frame.
                val n = input.read(buf, off, buf.size - off)
                if (n < 0) return false
                off += n
            }
            return true
        }
    }
}
