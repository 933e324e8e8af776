/*
 * Tests the APK transfer protocol between the PC companion and the phone. An offer gets the next
 * chunk index to send, chunks arrive in any order, and done yields a result after the hash check
 * and the gate's package and signer check. Install and uninstall screens report their outcome back
 * to the PC through InstallResultReceiver. A fresh ApkStore resumes a transfer from what landed
 * before, and the last test calls the chunk arithmetic and LandingDigest directly.
 */
package org.garvavex.botlink.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.util.Base64
import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.BotLinkDevice.Companion.settle
import org.garvavex.botlink.PcCompanion
import org.garvavex.botlink.crypto.NoteCrypto
import org.garvavex.botlink.net.lanCompanion
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkTransferTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp

    @After
    fun stop() = app.hub.stop()

    /** Offers [bytes] under [sha], sends the chunks last to first, and returns the phone's result. */
    private fun transfer(pc: PcCompanion, id: String, bytes: ByteArray, sha: String): JSONObject {
        pc.send(JSONObject().put("kind", "apk-offer").put("id", id).put("name", "app.apk")
            .put("size", bytes.size).put("sha256", sha).put("chunkSize", 4))
        // A new id starts at chunk 0.
        assertEquals(0, pc.next()!!.getInt("next"))
        // Sending last to first, ten bytes go as indices 2, 1, 0; index 2 arriving first breaks
        // the in-order digest, so the phone must hash the finished file.
        for (i in (bytes.indices step 4).reversed()) {
            val chunk = bytes.copyOfRange(i, minOf(i + 4, bytes.size))
            pc.send(JSONObject().put("kind", "apk-chunk").put("id", id).put("index", i / 4)
                .put("data", Base64.getEncoder().encodeToString(chunk)))
            // Each chunk draws a reply; reading and dropping it keeps the next read aligned.
            pc.next()
        }
        pc.send(JSONObject().put("kind", "apk-done").put("id", id).put("sha256", sha))
        // Other messages are skipped until the apk-result arrives.
        return generateSequence { pc.next() }.first { it.optString("kind") == "apk-result" }
    }

    @Test
    fun chunksOutOfOrderRebuildTheFileAndTheGateReadsIt() {
        app.hub.start()
        val pc = lanCompanion(app)
        pc.send(JSONObject().put("kind", "apk-query").put("id", "q1").put("package", ApkGate.TARGET_PACKAGE))
        // The target package is not installed yet, so the query reports installed false.
        assertEquals(listOf("apk-info", false), pc.next()!!.let { listOf(it.getString("kind"), it.getBoolean("installed")) })
        val bytes = ByteArray(10) { it.toByte() }
        val sha = NoteCrypto.hex(NoteCrypto.sha256(bytes))
        // The device reads the staged APK as FlipSend, signed by a key of this test's own.
        val ownSigner = Signature(ByteArray(32) { 1 })
        // The path where the phone stages transfer t1 reads back as the target package, version
        // 99, under the test's own signer.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.filesDir, "updates/t1.apk").path, PackageInfo().apply {
            packageName = ApkGate.TARGET_PACKAGE
            longVersionCode = 99
            signingInfo = SigningInfo(2, listOf(ownSigner), emptyList(), emptyList())
        })
        // A corrupt copy fails the hash; the retry of the same id and digest starts again at chunk 0.
        assertEquals("rejected_hash", transfer(pc, "t1", bytes.reversedArray(), sha).getString("status"))
        // The real bytes pass the hash, and the result echoes the digest that was delivered before
        // the gate refuses the signer.
        val result = transfer(pc, "t1", bytes, sha)
        assertEquals(sha, result.getString("deliveredSha256"))
        assertEquals("rejected_signer", result.getString("status"))
        // A well-formed 64-character digest that these bytes do not hash to is refused at the hash
        // check.
        val bad = transfer(pc, "t2", bytes, "00".repeat(32))
        assertEquals("rejected_hash", bad.getString("status"))
        pc.close()
    }

    @Test
    fun anInstallSessionAndAnUninstallReportBackThroughTheReceiver() {
        app.hub.start()
        val pc = lanCompanion(app)
        // Allowing package installs lets the install screen go on to commit a session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val apk = File(app.filesDir, "t9.apk").apply { writeBytes(ByteArray(16)) }
        fun screen(phase: String) = Robolectric.buildActivity(InstallUpdateActivity::class.java,
            Intent(app, InstallUpdateActivity::class.java).putExtra(InstallUpdateActivity.EXTRA_ID, "t9")
                .putExtra(InstallUpdateActivity.EXTRA_PACKAGE, ApkGate.TARGET_PACKAGE)
                .putExtra(InstallUpdateActivity.EXTRA_PATH, apk.path)
                .putExtra(InstallUpdateActivity.EXTRA_PHASE, phase)).setup()
        screen(InstallUpdateActivity.PHASE_INSTALL)
        // The installer answers the committed session on the receiver it was given.
        val committed = shadowOf(app).broadcastIntents.last { it.component?.className == InstallResultReceiver::class.java.name }
        // Resending the committed intent with a success status stands for the installer; the
        // receiver then reports installed for t9.
        app.sendBroadcast(Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        settle { true }
        assertEquals(listOf(true, "installed"), pc.next()!!.let { listOf(it.getBoolean("ok"), it.getString("status")) })

        // Marking the target installed gives the uninstall phase a package to remove.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ApkGate.TARGET_PACKAGE })
        screen(InstallUpdateActivity.PHASE_UNINSTALL)
        // A failure on the uninstall's status receiver must reach the PC as
        // failed:uninstall_failed.
        shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(ApkGate.TARGET_PACKAGE)
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null)
        settle { true }
        assertEquals("failed:uninstall_failed", pc.next()!!.getString("status"))
        pc.close()
    }

    @Test
    fun aTransferResumesAfterARestart() {
        val sent = mutableListOf<JSONObject>()
        // Each call builds a fresh ApkStore on the same app, so only what it keeps on disk
        // survives; replies collect in sent.
        fun restart() = ApkStore(app, { sent += it }, { null }, { null }, { _, _ -> "" }, { _, _, _, _ -> }, {})
        val offer = JSONObject().put("kind", "apk-offer").put("id", "r1").put("size", 10)
            .put("sha256", "ab".repeat(32)).put("chunkSize", 4)
        restart().apply {
            onPlain(offer)
            onPlain(JSONObject().put("kind", "apk-chunk").put("id", "r1").put("index", 0)
                .put("data", Base64.getEncoder().encodeToString(ByteArray(4))))
        }
        restart().onPlain(offer)
        // After the restart, the same offer answers next 1, because chunk 0 had already landed.
        assertEquals(1, sent.last().getInt("next"))
    }

    @Test
    fun chunkArithmeticAndTheLandingDigest() {
        // Ten bytes in 4-byte chunks make 3 chunks.
        assertEquals(3, ApkProtocol.chunkCount(10, 4))
        // Chunk 2 covers bytes 8 and 9, so 2 bytes long.
        assertEquals(2, ApkProtocol.chunkLength(10, 2, 4))
        // Index 3 lies past the end and yields -1.
        assertEquals(-1, ApkProtocol.chunkLength(10, 3, 4))
        // With chunks 0 and 2 present, the first one missing is 1.
        assertEquals(1, ApkProtocol.nextIndex(setOf(0, 2), 3))
        val digest = LandingDigest(2)
        // Chunk 1 arrives while chunk 0 is expected, which breaks the digest; chunk 0 is then
        // ignored, so finish gives null although both chunks landed.
        digest.offer(1, byteArrayOf(1))
        digest.offer(0, byteArrayOf(0))
        assertNull(digest.finish())
    }
}
