package org.garvavex.botlink.net

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.BotLinkDevice.Companion.settle
import org.garvavex.botlink.PcCompanion
import org.garvavex.botlink.RelayStandIn
import org.garvavex.botlink.protocol.Relay
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelayLinkTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp
    private var relay: RelayStandIn? = null

    @After
    fun stop() {
        app.hub.stop()
        relay?.stop()
    }

    @Test
    fun notesCrossTheRelayRoomBothWays() {
        relay = RelayStandIn().also { it.start(18780) }
        app.hub.start()
        // The phone must be in the room before the PC joins and sends.
        settle { app.hub.status.value.relayUp }
        val pc = PcCompanion(app.pairing.current().displayCode)
        pc.joinRelay("ws://127.0.0.1:18780/v1")
        pc.send(JSONObject().put("v", 1).put("id", "r1").put("from", "bot").put("kind", "note").put("text", "Build green"))
        settle { app.notes.notes.value.any { it.id == "r1" } }
        app.hub.sendNote("Thanks")
        // The phone's outgoing note reaches the PC through the relay.
        assertEquals("Thanks", pc.next()!!.getString("text"))
        pc.close()
    }

    @Test
    fun aSpentAllowanceBlocksTheRelayAndSaysSo() {
        // An allowance of 1; the PC's note spends it before the phone joins.
        relay = RelayStandIn(limit = 1).also { it.start(18780) }
        val pc = PcCompanion(app.pairing.current().displayCode)
        pc.joinRelay("ws://127.0.0.1:18780/v1")
        pc.send(JSONObject().put("kind", "note").put("text", "uses the byte"))
        Thread.sleep(300)
        app.hub.start()
        // The hub learns a limit of 1 with at least 1 used, and so stays down.
        settle { app.hub.status.value.relayLimit == 1L && app.hub.status.value.relayUsed >= 1 }
        assertFalse(app.hub.status.value.relayUp)
        // pushJson reports false because a spent allowance holds every send back.
        assertFalse(app.hub.sendNote("held back")!!.let { app.hub.pushJson(it.toPlainJson()) })
        pc.close()
    }

    @Test
    fun aJoinReplyAfterStopLeavesTheRelayDown() = MockWebServer().use { server ->
        val joins = CountDownLatch(1)
        // This relay holds its answer to the join until the phone has closed the socket.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // Any message from the phone, which is its join, releases the latch.
            override fun onMessage(webSocket: WebSocket, text: String) = joins.countDown()
            // The ok reply goes out only while closing, after the phone has begun to close; a late
            // ok must not mark the relay up.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.send("""{"ok":true,"tier":"free","used":0,"limit":9,"enforced":true}""")
                webSocket.close(code, reason)
            }
        }))
        server.start(18780)
        app.hub.start()
        assertTrue(joins.await(10, TimeUnit.SECONDS))
        app.hub.stop()
        // The pause lets the late reply arrive and be handled before the status is read.
        Thread.sleep(500)
        settle { true }
        // The failure message is relayDetail, so a wrong state shows what the relay status said.
        assertFalse(app.hub.status.value.relayDetail, app.hub.status.value.relayUp)
    }

    @Test
    fun framesSurviveAnyCutAndBadFramesAreRefused() {
        val a = Relay.encodeFrame(10, "one".toByteArray())
        val b = Relay.encodeFrame(3, ByteArray(0))
        val both = a + b
        val assembler = Relay.FrameAssembler()
        // Both frames are cut into 5-byte slices that ignore frame boundaries; the assembler must
        // yield each frame only once it is whole.
        val frames = (both.indices step 5).flatMap { assembler.push(both.copyOfRange(it, minOf(it + 5, both.size))) }
        assertEquals(listOf(10, 3), frames.map { it.type })
        assertEquals("one", String(frames[0].payload))
        // A frame one byte short, or four zero bytes, decodes to null.
        assertNull(Relay.decodeFrame(a.copyOf(a.size - 1)))
        assertNull(Relay.decodeFrame(ByteArray(4)))
    }

    @Test
    fun theAllowanceBlocksOnlyAnEnforcedSpentMeter() {
        // Meter fields go ok, tier, used, limit, enforced, as parseMeter shows below.
        val free = Relay.allowance("", false, "")
        assertFalse(Relay.blocked(null, free))
        // Used 100 of a limit of 100 with enforcement on is blocked; the same meter unenforced is
        // not, and no meter at all never blocks.
        assertTrue(Relay.blocked(Relay.Meter(true, "free", 100, 100, true), free))
        assertFalse(Relay.blocked(Relay.Meter(true, "free", 100, 100, false), free))
        // A meter that is not ok, with an error, blocks.
        assertTrue(Relay.blocked(Relay.Meter(false, error = "quota"), free))
        // A JSON array instead of an object yields no meter.
        assertNull(Relay.parseMeter("[1]"))
        assertEquals(Relay.Meter(true, "free", 5, 9, true), Relay.parseMeter("""{"ok":true,"tier":"free","used":5,"limit":9,"enforced":true}"""))
    }
}
