package org.garvavex.botlink.update

import java.util.Base64
import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.PcCompanion
import org.garvavex.botlink.net.lanCompanion
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApkTransferTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp

    @After
    fun stop() = app.hub.stop()

    /** Offers [bytes] under [sha], sends the chunks last to first, and returns the phone's result. */
    private fun transfer(pc: PcCompanion, id: String, bytes: ByteArray, sha: String): JSONObject {
        pc.send(JSONObject().put("kind", "apk-offer").put("id", id).put("name", "app.apk")
            .put("size", bytes.size).put("sha256", sha).put("chunkSize", 4))
        assertEquals(0, pc.next()!!.getInt("next"))
        for (i in (bytes.indices step 4).reversed()) {
            val chunk = bytes.copyOfRange(i, minOf(i + 4, bytes.size))
            pc.send(JSONObject().put("kind", "apk-chunk").put("id", id).put("index", i / 4)
                .put("data", Base64.getEncoder().encodeToString(chunk)))
            pc.next()
        }
        pc.send(JSONObject().put("kind", "apk-done").put("id", id).put("sha256", sha))
        return generateSequence { pc.next() }.first { it.optString("kind") == "apk-result" }
    }

    @Test
    fun chunksOutOfOrderRebuildTheFileAndTheGateReadsIt() {
        app.hub.start()
        val pc = lanCompanion(app)
        val bytes = ByteArray(10) { it.toByte() }
        val sha = ApkMeta.hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes))
        val result = transfer(pc, "t1", bytes, sha)
        assertEquals(sha, result.getString("deliveredSha256"))
        assertEquals("rejected_package", result.getString("status"))
        val bad = transfer(pc, "t2", bytes, "00".repeat(32))
        assertEquals("rejected_hash", bad.getString("status"))
        pc.close()
    }

    @Test
    fun chunkArithmeticAndTheLandingDigest() {
        assertEquals(3, ApkProtocol.chunkCount(10, 4))
        assertEquals(2, ApkProtocol.chunkLength(10, 2, 4))
        assertEquals(-1, ApkProtocol.chunkLength(10, 3, 4))
        assertEquals(1, ApkProtocol.nextIndex(setOf(0, 2), 3))
        val digest = LandingDigest(2)
        digest.offer(1, byteArrayOf(1))
        digest.offer(0, byteArrayOf(0))
        assertNull(digest.finish())
    }
}
