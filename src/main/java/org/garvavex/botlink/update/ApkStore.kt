/*
 * Receives the JSON messages of an APK transfer, writes each chunk at its byte offset into a
 * preallocated partial file under the app's updates directory, and records which chunks have
 * arrived in a meta file so that a repeated offer can resume. Only one transfer session is open at
 * a time, guarded by lock, and all chunk and session work happens inside that lock. Once every
 * chunk is in, onDone copies the partial to the ReplaceStore staging path, checks its SHA-256 and
 * reads the package info. Upgrade mode then checks against one fixed package and opens the install
 * prompt. Replace mode saves a ReplaceStore.Pending, and resumePending, onHostResume,
 * onUninstalled and onInstallIncompatible then move that pending through its await_uninstall and
 * await_install phases.
 */
package org.garvavex.botlink.update

import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Incoming APK assembly for both delivery modes.
 *
 * Chunks are written into a resumable partial file and digested while they land.
 * Upgrade mode hands the finished APK straight to the install prompt; replace mode
 * stages it in [ReplaceStore] and drives the install/uninstall lifecycle.
 */
class ApkStore(
    context: Context,
    private val send: (JSONObject) -> Unit,
    private val inspect: (File) -> ApkGate.ApkInfo?,
    /** Info of the package already on the phone, or null = not installed. */
    private val installed: (String) -> ApkGate.ApkInfo?,
    /** Display label for a package and its on-disk APK. */
    private val labelOf: (String, File) -> String,
    /** Opens the install prompt; pending is null in upgrade mode. */
    private val promptInstall: (File, ApkGate.ApkInfo, String, ReplaceStore.Pending?) -> Unit,
    /** Opens the uninstall prompt for the reinstall leg. */
    private val promptUninstall: (ReplaceStore.Pending) -> Unit,
    /** Signing-ghost check. */
    private val ghost: (String) -> GhostCheck.Kind? = { null },
) {
    // The single open transfer, read and replaced only under lock; an offer for a different id or
    // digest closes it.
    private var session: Session? = null
    private val appContext = context.applicationContext
    // Holds the "<id>.apk.part" and "<id>.meta.json" files, and inDir keeps both directly inside
    // this directory.
    private val dir = File(appContext.filesDir, "updates")
    private val lock = Any()
    /** Digest of the delivered bytes per transfer (id -> sha256). */
    private val delivered = ConcurrentHashMap<String, String>()

    /** Shared replace staging/resume store. */
    val replaceStore = ReplaceStore(appContext)

    // Both "apk-offer" and "replace" start a transfer; any other kind is ignored without a reply.
    fun onPlain(obj: JSONObject) {
        when (obj.optString("kind")) {
            "apk-offer", "replace" -> onOffer(obj)
            "apk-chunk" -> onChunk(obj)
            "apk-done" -> onDone(obj)
            "apk-query" -> onQuery(obj)
        }
    }

    // Only ok=true triggers cleanup, so the pending statuses below pass ok=false to keep the
    // staged APK for the prompt; deliveredSha256 is JSON null when no digest was recorded for the
    // id.
    fun report(id: String, ok: Boolean, status: String, message: String) {
        if (ok) cleanup(id)
        send(JSONObject()
            .put("v", 1)
            .put("kind", "apk-result")
            .put("id", id)
            .put("ok", ok)
            .put("status", status)
            .put("message", message)
            .put("deliveredSha256", delivered[id] ?: JSONObject.NULL)
            .put("createdAt", System.currentTimeMillis()))
    }

    // A blank id or package is dropped with no reply; certSha256 and versionCode are added only
    // when the package is installed.
    private fun onQuery(obj: JSONObject) {
        val id = obj.optString("id")
        if (id.isBlank()) return
        val pkg = obj.optString("package")
        if (pkg.isBlank()) return
        val cur = installed(pkg)
        send(JSONObject().put("v", 1).put("kind", "apk-info").put("id", id)
            .put("package", pkg).put("installed", cur != null)
            .apply {
                if (cur != null) {
                    put("certSha256", cur.certSha256)
                    put("versionCode", cur.versionCode)
                }
            })
    }

    private fun onOffer(obj: JSONObject) {
        val id = obj.optString("id")
        if (id.isBlank()) return
        // File.name strips directory parts, so a name such as "../x/app.apk" becomes "app.apk"; a
        // blank result falls back to "<id>.apk".
        val name = File(obj.optString("name").ifBlank { "$id.apk" }).name.ifBlank { "$id.apk" }
        val size = obj.optLong("size")
        val sha = obj.optString("sha256").lowercase()
        // Defaults to 98304 bytes (96 KiB) when the offer gives no chunk size.
        val chunkSize = obj.optInt("chunkSize", 98304)
        val mode = if (ApkProtocol.isReplaceMode(obj.optString("kind"), obj.optString("mode"))) "replace" else "upgrade"
        // report returns Unit, so each rejection both replies and ends the offer; replace mode
        // gets the "failed:" prefix.
        if (size <= 0 || sha.isBlank() || chunkSize <= 0) return report(id, false, failStatus(mode, "rejected_offer"), "Bad APK offer.")
        if (size > MAX_APK_BYTES) return report(id, false, failStatus(mode, "rejected_offer"), "APK is larger than 200 MB.")
        // The id becomes part of a file name, so an id such as "../x" is rejected here because its
        // canonical parent is not the updates directory.
        if (!inDir(File(dir, "$id.apk.part")) || !inDir(File(dir, "$id.meta.json"))) {
            return report(id, false, failStatus(mode, "rejected_offer"), "Bad APK offer.")
        }

        // A matching offer resumes from the retained partial.
        synchronized(lock) {
            val current = session
            // A repeat offer with the same id and digest reuses the open file and just re-acks the
            // next needed index.
            if (current != null && current.assembler.id == id && current.assembler.sha256 == sha) {
                return ack(id, current.assembler.nextIndex(), null)
            }
            // Closes the old file handle only; the old part and meta files are left on disk.
            current?.close()
            dir.mkdirs()
            val part = File(dir, "$id.apk.part")
            val meta = File(dir, "$id.meta.json")
            val assembler = ApkAssembler(id, name, size, sha, chunkSize)
            // Resume state is loaded only when both files exist, and restore ignores a meta file
            // whose digest, size or chunk size differs.
            if (part.exists() && meta.exists()) restore(assembler, meta)
            // Setting the full length up front lets chunks be written at any offset and in any
            // order.
            val newSession = Session(assembler, part, meta, RandomAccessFile(part, "rw").apply {
                try { setLength(size) } catch (e: Exception) { close(); throw e }
            }, mode)
            session = newSession
            // Writing meta at once means a restart before the first chunk still finds matching
            // resume state.
            persist(newSession)
            ack(id, assembler.nextIndex(), null)
        }
    }

    private fun onChunk(obj: JSONObject) {
        val id = obj.optString("id")
        if (id.isBlank()) return
        // A missing index reads as -1, and undecodable base64 is dropped without an ack.
        val index = obj.optInt("index", -1)
        val data = obj.optString("data")
        if (index < 0 || data.isBlank()) return
        val bytes = try { Base64.decode(data, Base64.DEFAULT) } catch (_: Exception) { return }
        synchronized(lock) {
            val current = session
            // A chunk for an unknown or replaced transfer is acked with next 0 and nothing is
            // written.
            if (current == null || current.assembler.id != id) return ack(id, 0, null)
            try {
                // The callback gets the chunk's start byte, writes it at that offset and feeds the
                // landing digest; accept returns the next index to request.
                val next = current.assembler.accept(index, bytes) { startByte, chunk ->
                    current.file.seek(startByte)
                    current.file.write(chunk)
                    current.landing.offer(index, chunk)
                }
                // The have-list is rewritten after every accepted chunk, so a restart loses at
                // most the chunk in flight.
                persist(current)
                ack(id, next, index)
            } catch (e: Exception) {
                Log.w(TAG, "chunk $index", e)
                ack(id, current.assembler.nextIndex(), null)
            }
        }
    }

    private fun onDone(obj: JSONObject) {
        val id = obj.optString("id")
        if (id.isBlank()) return
        val sha = obj.optString("sha256").lowercase()
        // The returns inside this block leave onDone itself, so the triple is built only for a
        // complete, matching transfer.
        val (assembler, assembledMode, assembledFile) = synchronized(lock) {
            val current = session
            if (current == null || current.assembler.id != id) return report(id, false, "failed:rejected_hash", "No matching transfer.")
            // An early done is not an error: the reply points at the next missing chunk.
            if (!current.assembler.complete()) return ack(id, current.assembler.nextIndex(), null)
            current.close()
            // Keep the digest computed while the chunks landed, if any.
            current.landing.finish()?.let { delivered[id] = it }
            val staged = replaceStore.stagedFile(id)
            dir.mkdirs()
            // The partial is copied, not moved, to the staging path used by both modes.
            if (current.part.exists()) {
                current.part.copyTo(staged, overwrite = true)
            }
            Triple(current.assembler, current.mode, staged)
        }
        // Otherwise hash the staged file, outside the lock.
        val computed = delivered[id] ?: ApkMeta.sha256File(assembledFile)
            .also { delivered[id] = it }
        // The digest must match the offer's, and also the done message's when it carries one; a
        // blank done digest checks the offer digest only.
        if (computed != assembler.sha256 || (sha.isNotBlank() && sha != computed)) {
            // The partial, its meta, the session and the digest go too, so a retry of the same id
            // and digest starts again from chunk 0.
            replaceStore.deleteStaged(id, assembledFile)
            synchronized(lock) { if (session?.assembler === assembler) session = null }
            return report(id, false, failStatus(assembledMode, "rejected_hash"), "APK hash mismatch. Transfer discarded.")
                .also { delivered.remove(id) }
        }
        val incoming = inspect(assembledFile)
        if (incoming == null) {
            assembledFile.delete()
            return report(id, false, failStatus(assembledMode, "rejected_package"), "Could not read the APK.")
        }
        if (assembledMode == "replace") finishReplace(assembledFile, incoming, id)
        else finishUpgrade(assembledFile, incoming, id)
    }

    private fun finishUpgrade(file: File, incoming: ApkGate.ApkInfo, id: String) {
        // Upgrade mode always compares against this one fixed package, whatever package the APK
        // declares.
        val verdict = ApkGate.check(incoming, installed("org.garvavex.stellarsend"))
        if (!verdict.ok) {
            file.delete()
            report(id, false, verdict.status, verdict.message)
            return
        }
        // Reported with ok=false so cleanup does not delete the file the install prompt is about
        // to use.
        report(id, false, "install_pending", "FlipSend update is on the phone. Tap Install.")
        promptInstall(file, incoming, id, null)
    }

    private fun finishReplace(file: File, incoming: ApkGate.ApkInfo, id: String) {
        // The verdict compares against the installed copy of the incoming package; a passing
        // verdict without an action counts as a failure.
        val verdict = ReplaceGate.check(incoming, installed(incoming.packageName))
        val action = verdict.action
        if (!verdict.ok || action == null) {
            file.delete(); if (replaceStore.load()?.id == id) replaceStore.clear()
            report(id, false, verdict.wireStatus(), verdict.message); return
        }
        // The fallback label is the last segment of the package name, e.g. "com.example.notes"
        // gives "notes".
        val label = labelOf(incoming.packageName, file).ifBlank { incoming.packageName.substringAfterLast('.') }
        val pending = ReplaceStore.Pending(
            id, incoming.packageName, file.absolutePath, label, incoming.versionCode, incoming.certSha256,
            when (action) { ReplaceGate.Action.INSTALL -> "install"; ReplaceGate.Action.UPGRADE -> "upgrade"; ReplaceGate.Action.REINSTALL -> "reinstall" },
            if (action == ReplaceGate.Action.REINSTALL) "await_uninstall" else "await_install")
        // The pending is saved before any reply or prompt, so resumePending can carry on after a
        // restart.
        replaceStore.save(pending)
        // Only fresh installs are checked for ghost packages.
        val ghostNote = if (action == ReplaceGate.Action.INSTALL) ghost(incoming.packageName)?.let {
            GhostCheck.warning(label, it)
        } else null
        report(id, false, "replace_pending", when (action) {
            ReplaceGate.Action.INSTALL -> ghostNote ?: "$label is staged. Tap Install."
            ReplaceGate.Action.UPGRADE -> "$label is staged. Tap Install."
            ReplaceGate.Action.REINSTALL -> "Confirm Uninstall for $label, then Install. Phone data clears; GarvaVex backups/$label is kept."
        })
        // Recording this phase as noticed keeps resumePending from opening the same prompt a
        // second time.
        replaceStore.markNoticed(pending.id, pending.phase)
        if (action == ReplaceGate.Action.REINSTALL) promptUninstall(pending)
        else promptInstall(file, incoming, id, pending)
    }

    // Re-opens the prompt for a saved pending, or clears it when its staged APK is gone or the job
    // is already done.
    fun resumePending() {
        val pending = replaceStore.load() ?: return
        val staged = File(pending.path)
        if (!staged.isFile) return replaceStore.clear().also {
            report(pending.id, false, "failed:apk_missing", "Staged APK is gone.")
        }
        val installedNow = installed(pending.packageName)
        // Outside the uninstall leg, an installed version at or above the staged one ends the job:
        // staged version 5 against installed 5 clears everything and cancels notifications 71 and
        // 72.
        if (pending.phase != "await_uninstall" && installedNow != null && installedNow.versionCode >= pending.versionCode) {
            replaceStore.deleteStaged(pending.id, staged); replaceStore.clear()
            // Already installed: dismiss the install notifications.
            appContext.getSystemService(NotificationManager::class.java)
                .apply { cancel(71); cancel(72) }
            return
        }
        // A phase already prompted is not prompted again.
        if (replaceStore.alreadyNoticed(pending.id, pending.phase)) return
        // When the old package has already left during the uninstall leg, the flow moves on to the
        // install leg.
        if (pending.phase == "await_uninstall" && installedNow == null) return onUninstalled(pending.packageName)
        // If the staged file can't be read, the package, cert and version saved in the pending are
        // used instead.
        val incoming = inspect(staged)
            ?: ApkGate.ApkInfo(pending.packageName, pending.incomingCert, pending.versionCode)
        replaceStore.markNoticed(pending.id, pending.phase)
        if (pending.phase == "await_uninstall") promptUninstall(pending)
        else promptInstall(staged, incoming, pending.id, pending)
    }

    /** Advances a pending reinstall once the old package is gone. */
    fun onHostResume() {
        // Does nothing unless a saved pending is waiting for its uninstall.
        val pending = replaceStore.load() ?: return
        if (pending.phase != "await_uninstall") return
        if (installed(pending.packageName) == null) onUninstalled(pending.packageName)
    }

    /**
     * Host observed [packageName] leaving the device during reinstall. Matching
     * pending keeps its id and durably advances to await_install, then reports the
     * original id and opens the normal install prompt.
     */
    fun onUninstalled(packageName: String) {
        val pending = replaceStore.load() ?: return
        if (pending.packageName != packageName || pending.phase != "await_uninstall") return
        // The phase change is saved first, so a restart after this point resumes with the install
        // prompt.
        replaceStore.save(pending.copy(phase = "await_install"))
        report(pending.id, false, "uninstalled", "${pending.label} is off the phone. Opening Install.")
        val staged = File(pending.path)
        // Marking await_install as noticed stops resumePending from opening a second install
        // prompt.
        replaceStore.markNoticed(pending.id, "await_install")
        promptInstall(staged, inspect(staged)
            ?: ApkGate.ApkInfo(pending.packageName, pending.incomingCert, pending.versionCode), pending.id, pending.copy(phase = "await_install"))
    }

    /**
     * The installer refused the staged APK for [id] as incompatible. Depending on
     * [ReplaceGate.onIncompatible], reports a ghost package or escalates to the
     * uninstall-reinstall flow. Returns true when the case was handled here.
     */
    fun onInstallIncompatible(id: String, message: String): Boolean {
        // Only the current pending, in its install leg and with the same id, is handled; anything
        // else returns false.
        val pending = replaceStore.load() ?: return false
        if (pending.id != id || pending.phase != "await_install") return false
        val installedNow = installed(pending.packageName)
        when (ReplaceGate.onIncompatible(
            pending.packageName, message, pending.action == "reinstall", installedNow != null
        )) {
            ReplaceGate.IncompatibleAction.NONE -> return false
            ReplaceGate.IncompatibleAction.GHOST -> {
                val note = GhostCheck.message(pending.label, ghost(pending.packageName))
                // The ghost case drops the staged APK and pending, then reports through
                // InstallBridge with the ghost note.
                replaceStore.deleteStaged(id, File(pending.path)); replaceStore.clear()
                InstallBridge.report(appContext, id, false, "failed:ghost_package", note)
                return true
            }
            ReplaceGate.IncompatibleAction.REINSTALL -> {
                // Escalation keeps the same id, so later reports still refer to the original
                // transfer.
                val escalated = pending.copy(action = "reinstall", phase = "await_uninstall")
                replaceStore.save(escalated)
                report(id, false, "replace_pending", "${pending.label} is already on the phone with another key. Confirm Uninstall, then Install. Phone data clears; GarvaVex backups/${pending.label} is kept.")
                replaceStore.markNoticed(escalated.id, escalated.phase)
                promptUninstall(escalated)
            }
        }
        // Reached after the REINSTALL branch, which does not return inside the when.
        return true
    }

    // If the id owns the saved pending, its staged path is deleted and the pending cleared;
    // otherwise only that id's staged file is deleted and any other pending stays.
    private fun cleanup(id: String) {
        val pending = replaceStore.load()
        if (pending?.id == id) { replaceStore.deleteStaged(id, File(pending.path)); replaceStore.clear() }
        else replaceStore.deleteStaged(id)
    }

    /** True when [file] resolves to an entry directly inside the updates directory. */
    private fun inDir(file: File): Boolean =
        try { file.canonicalFile.parentFile == dir.canonicalFile } catch (_: Exception) { false }

    /** Replace-mode failures carry the failed: prefix. */
    private fun failStatus(mode: String, code: String) = if (mode == "replace") "failed:$code" else code

    // "got" appears only when a chunk was actually stored.
    private fun ack(id: String, next: Int, got: Int?) {
        send(JSONObject().put("v", 1).put("kind", "apk-ack").put("id", id).put("next", next)
            .apply { if (got != null) put("got", got) })
    }

    private fun persist(current: Session) {
        // Indexes are sorted so the meta file lists them in ascending order.
        val have = JSONArray().apply { current.assembler.snapshotHave().sorted().forEach { put(it) } }
        current.meta.writeText(JSONObject()
            .put("id", current.assembler.id).put("name", current.assembler.name).put("size", current.assembler.size)
            .put("sha256", current.assembler.sha256).put("chunkSize", current.assembler.chunkSize)
            .put("chunks", current.assembler.chunks).put("mode", current.mode).put("have", have).toString())
    }

    // On any mismatch or parse error the assembler keeps its fresh state, so the transfer starts
    // from chunk 0.
    private fun restore(assembler: ApkAssembler, meta: File) {
        try {
            val json = JSONObject(meta.readText())
            if (json.optString("sha256").lowercase() != assembler.sha256 ||
                json.optLong("size") != assembler.size || json.optInt("chunkSize") != assembler.chunkSize) return
            val have = json.optJSONArray("have") ?: return
            assembler.restoreHave(List(have.length()) { have.optInt(it) })
        } catch (_: Exception) {}
    }

    // Owns the open RandomAccessFile on the partial, which must be closed when the session is
    // replaced or finished.
    private class Session(val assembler: ApkAssembler, val part: File, val meta: File, val file: RandomAccessFile, val mode: String) {
        /** Digest of the chunks as they land. */
        val landing = LandingDigest(assembler.chunks)

        /**
         * Errors on close are swallowed, since the handle is being dropped anyway.
         */
        fun close() { try { file.close() } catch (_: Exception) {} }
    }

    companion object {
        private const val TAG = "BotLinkApk"
        /**
         * 200 MiB, the limit named in the offer rejection message.
         */
        private const val MAX_APK_BYTES = 200L * 1024 * 1024
    }
}
