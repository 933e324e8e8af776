package org.garvavex.botlink.net

import java.net.Socket
import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.BotLinkDevice.Companion.settle
import org.garvavex.botlink.PcCompanion
import org.garvavex.botlink.protocol.NoteStatus
import org.garvavex.botlink.protocol.Relay
import org.garvavex.botlink.protocol.Wire
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The PC companion stand-in on the phone's LAN port, retried until the listener is up. */
fun lanCompanion(app: BotLinkApp): PcCompanion {
    val pc = PcCompanion(app.pairing.current().displayCode)
    // connectLan fails until the listener is bound, so settle retries every 20 ms for up to 10
    // seconds.
    settle { runCatching { pc.connectLan("127.0.0.1") }.isSuccess }
    // A connected socket is not enough; this waits until the hub itself reports a LAN peer.
    settle { app.hub.status.value.lanPeer }
    return pc
}

@RunWith(RobolectricTestRunner::class)
class LanLinkTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp

    @After
    fun stop() = app.hub.stop()

    @Test
    fun aPcNoteWaitsInTheInboxAndTheDecisionGoesBack() {
        app.hub.start()
        val pc = lanCompanion(app)
        pc.send(JSONObject().put("v", 1).put("id", "n1").put("from", "bot").put("kind", "note")
            .put("text", "Deploy the fix?").put("wantsAction", true))
        settle { app.notes.notes.value.any { it.id == "n1" } }
        // A note with wantsAction lands as HELD until someone decides on it.
        assertEquals(NoteStatus.HELD, app.notes.notes.value.first { it.id == "n1" }.status)

        app.pairing.setActionsArmed(true)
        app.hub.approve("n1", true)
        // The decision is read on the PC side, so the approval travels back over the same
        // connection.
        val decision = pc.next()!!
        assertEquals("decision", decision.getString("kind"))
        assertEquals("n1", decision.getString("ref"))
        assertEquals("approved", decision.getString("text"))
        pc.close()
    }

    @Test
    fun aQuickRestartLeavesOneListenerAndTheLinkUp() {
        app.hub.start()
        // The first listener must be running before the stop, so the restart replaces a live loop.
        settle { app.hub.status.value.lanDetail.startsWith("Listening") }
        app.hub.stop()
        app.hub.start()
        val pc = lanCompanion(app)
        // The stopped loop must not come back, close the new listener and bind the port again.
        Thread.sleep(2500)
        settle { true }
        // The failure message is lanDetail, so a broken link shows what the LAN status said.
        assertTrue(app.hub.status.value.lanDetail, app.hub.status.value.lanPeer)
        pc.close()
    }

    @Test
    fun aWrongRoomHelloIsDroppedAndABadEnvelopeIsReported() {
        app.hub.start()
        // Polls until the port accepts a plain connection, then opens a fresh one for the
        // wrong-room hello.
        settle { runCatching { Socket("127.0.0.1", 18766).close() }.isSuccess }
        Socket("127.0.0.1", 18766).use { s ->
            s.getOutputStream().write((Wire.hello("pc", "another-room") + "\n").toByteArray())
            // A read of -1 or a read that throws both count as the phone closing the connection.
            assertEquals(-1, runCatching { s.getInputStream().read() }.getOrDefault(-1))
        }
        val pc = lanCompanion(app)
        // An empty payload and 40 bytes of 7 must each be reported as a bad envelope, and neither
        // becomes a note.
        pc.sendRaw(Relay.encodeFrame(10, ByteArray(0)))
        pc.sendRaw(Relay.encodeFrame(10, ByteArray(40) { 7 }))
        settle { app.hub.status.value.lastError?.startsWith("Dropped a bad envelope") == true }
        assertTrue(app.notes.notes.value.isEmpty())
        // A length past the LAN's cap ends the session.
        pc.sendRaw(Relay.encodeFrame(10, ByteArray(0)).also { it[8] = 0x7f })
        // The session ending shows as lanPeer turning false.
        settle { !app.hub.status.value.lanPeer }
        pc.close()
    }

    @Test
    fun summariesLandInTheRoomAndASeedLikeOneIsRefused() {
        app.hub.start()
        val pc = lanCompanion(app)
        pc.send(JSONObject().put("id", "s1").put("kind", "summary").put("text", "Nightly build passed")
            .put("html", "<p>All <b>42</b> checks green</p>"))
        settle { app.notes.notes.value.any { it.id == "s1" } }
        // The summary's HTML is stored verbatim.
        assertEquals("<p>All <b>42</b> checks green</p>", app.notes.notes.value.first { it.id == "s1" }.html)
        pc.send(JSONObject().put("id", "s2").put("kind", "summary").put("text", "Recap")
            .put("html", "<p>" + List(12) { "apple" }.joinToString(" ") + "</p>"))
        settle { app.hub.status.value.lastError == "Blocked a summary that looked like a seed." }
        assertTrue(app.notes.notes.value.none { it.id == "s2" })
        pc.close()
    }
}
