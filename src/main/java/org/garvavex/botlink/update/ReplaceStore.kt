/*
 * Keeps at most one pending replace record as JSON, plus a one-line notice ledger, in an updates
 * folder under the app's files, next to staged APKs named by id. save writes the record, load
 * reads it back or gives null, and clear drops both the record and the ledger.
 */
package org.garvavex.botlink.update

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Pending replace state and staged APK files under filesDir/updates. */
class ReplaceStore(context: Context) {

    companion object {
        const val PENDING_NAME = "replace-pending.json"
        const val PHASE_UNINSTALL = "await_uninstall"
        const val PHASE_INSTALL = "await_install"

        const val ACTION_INSTALL = "install"
        const val ACTION_REINSTALL = "reinstall"
        const val ACTION_UPGRADE = "upgrade"
    }

    data class Pending(
        val id: String,
        val packageName: String,
        val path: String,
        val label: String,
        val versionCode: Long,
        val incomingCert: String,
        val action: String,
        val phase: String,
    )

    private val dir = File(context.applicationContext.filesDir, "updates")
    private val file = File(dir, PENDING_NAME)
    private val ledger = File(dir, "notice-ledger.txt")

    fun dir(): File = dir

    fun stagedFile(id: String): File = File(dir, "$id.apk")

    /**
     * Overwrites any earlier record, so only one pending replace exists at a time.
     */
    fun save(pending: Pending) {
        dir.mkdirs()
        file.writeText(
            JSONObject()
                .put("id", pending.id)
                .put("packageName", pending.packageName)
                .put("path", pending.path)
                .put("label", pending.label)
                .put("versionCode", pending.versionCode)
                .put("incomingCert", pending.incomingCert)
                .put("action", pending.action)
                .put("phase", pending.phase)
                .toString(),
        )
    }

    /**
     * Missing keys load as empty strings or 0. Unreadable JSON, or a record with a blank id,
     * packageName or path, yields null.
     */
    fun load(): Pending? {
        if (!file.isFile) return null
        return try {
            val o = JSONObject(file.readText())
            Pending(
                id = o.optString("id"),
                packageName = o.optString("packageName"),
                path = o.optString("path"),
                label = o.optString("label"),
                versionCode = o.optLong("versionCode"),
                incomingCert = o.optString("incomingCert"),
                action = o.optString("action"),
                phase = o.optString("phase"),
            ).takeIf { it.id.isNotBlank() && it.packageName.isNotBlank() && it.path.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun clear() {
        if (file.exists()) file.delete()
        // Resetting the ledger lets the next pending replace post its notices again.
        ledger.delete()
    }

    /** One notice per pending replace per phase. */
    fun alreadyNoticed(id: String, phase: String): Boolean =
        ledger.isFile && ledger.readText().trim() == "$id:$phase"

    /**
     * Overwrites the ledger, so only the latest id:phase pair counts. For example, marking
     * a1:await_install makes alreadyNoticed for a1 and await_uninstall false again.
     */
    fun markNoticed(id: String, phase: String) {
        dir.mkdirs()
        ledger.writeText("$id:$phase")
    }

    /**
     * Also removes the partial download and metadata file for the same id. Deleting a file that
     * doesn't exist only returns false.
     */
    fun deleteStaged(id: String, extra: File? = null) {
        stagedFile(id).delete()
        extra?.delete()
        File(dir, "$id.apk.part").delete()
        File(dir, "$id.meta.json").delete()
    }
}
