/*
 * The application: builds the stores and the link hub once, joins the APK and desk stores to the
 * hub, and opens the notification channels. The install and uninstall prompts of an update go
 * through InstallUpdateActivity, with a notification as the way back when the app is in the
 * background.
 */
package org.garvavex.botlink

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import java.io.File
import org.garvavex.botlink.crypto.NoteCrypto
import org.garvavex.botlink.data.NoteRepository
import org.garvavex.botlink.desk.DeskStore
import org.garvavex.botlink.flipsend.FlipSendDetector
import org.garvavex.botlink.net.LinkHub
import org.garvavex.botlink.pairing.PairingStore
import org.garvavex.botlink.update.ApkGate
import org.garvavex.botlink.update.ApkStore
import org.garvavex.botlink.update.GhostCheck
import org.garvavex.botlink.update.InstallBridge
import org.garvavex.botlink.update.InstallUpdateActivity
import org.garvavex.botlink.update.ReplaceStore

/**
 * Builds every store once per process in onCreate and hands the same instances to the hub, the
 * desk and the update flow; activities reach them through this object, as MainActivity does with
 * hub.apkStore.
 */
open class BotLinkApp : Application() {
    /**
     * Each lateinit field is assigned only in onCreate, so reading one before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var flipSend: FlipSendDetector
    lateinit var pairing: PairingStore
    lateinit var notes: NoteRepository
    lateinit var hub: LinkHub
    lateinit var desk: DeskStore

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        // The pipe channel is low importance for background status, while the update channel is
        // high so that install and uninstall prompts stand out.
        manager.createNotificationChannel(NotificationChannel(
            PIPE_CHANNEL, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(
            UPDATE_CHANNEL, getString(R.string.update_channel), NotificationManager.IMPORTANCE_HIGH))
        flipSend = FlipSendDetector(this)
        pairing = PairingStore(this)
        notes = NoteRepository(this)
        // The hub needs pairing and notes, so those two are built first; desk and apkStore are
        // attached to it afterwards through its properties.
        hub = LinkHub(this, pairing, notes)
        // Every agent request posts notification 70 on the pipe channel, so a newer request
        // replaces the older one instead of stacking.
        desk = DeskStore(this) { p, badge ->
            notify(70, PIPE_CHANNEL, "Agent request: ${p.action}", "$badge waiting", Intent(this, MainActivity::class.java))
        }
        hub.desk = desk
        // The lambdas read hub and packageManager only when ApkStore calls them. installed gives
        // null when the package is absent. Install prompts use id 71 and uninstall prompts use 72,
        // so at most one of each is shown, and a new one replaces the old.
        val apkStore = ApkStore(
            this,
            send = { hub.pushJson(it) },
            inspect = { file -> packageManager.getPackageArchiveInfo(file.path, SIGNING)?.let(::info) },
            installed = { pkg ->
                try { info(packageManager.getPackageInfo(pkg, SIGNING)) } catch (_: PackageManager.NameNotFoundException) { null }
            },
            labelOf = { pkg, file -> label(pkg, file) },
            promptInstall = { file, incoming, id, pending ->
                prompt(71, "Install ${label(incoming.packageName, file)}", updateIntent(id, incoming.packageName, pending)
                    .putExtra(InstallUpdateActivity.EXTRA_PATH, file.absolutePath)
                    .putExtra(InstallUpdateActivity.EXTRA_VERSION, "version ${incoming.versionCode}")
                    .putExtra(InstallUpdateActivity.EXTRA_PHASE, InstallUpdateActivity.PHASE_INSTALL))
            },
            promptUninstall = { pending ->
                prompt(72, "Uninstall ${pending.label} first", updateIntent(pending.id, pending.packageName, pending)
                    .putExtra(InstallUpdateActivity.EXTRA_PATH, pending.path)
                    .putExtra(InstallUpdateActivity.EXTRA_PHASE, InstallUpdateActivity.PHASE_UNINSTALL))
            },
            ghost = { pkg ->
                // Known only when uninstalled packages are asked for: not installed for this user.
                val any = try { packageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES) } catch (_: PackageManager.NameNotFoundException) { null }
                val installed = any?.applicationInfo?.let { it.flags and ApplicationInfo.FLAG_INSTALLED != 0 } ?: false
                if (any != null && !installed) GhostCheck.Kind.LEFTOVER else null
            },
        )
        // resumePending runs only after the store can be reached through InstallBridge and
        // hub.apkStore, which is the same reference MainActivity.onResume uses for onHostResume.
        InstallBridge.store = apkStore
        hub.apkStore = apkStore
        apkStore.resumePending()
    }

    /**
     * Fingerprints only the first signer of the APK contents, as the hex SHA-256 of its
     * certificate bytes. The fingerprint is empty when signingInfo is missing. longVersionCode
     * carries versionCodeMajor in its high 32 bits.
     */
    private fun info(p: PackageInfo): ApkGate.ApkInfo {
        val cert = p.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        val sha = cert?.let { NoteCrypto.hex(NoteCrypto.sha256(it)) }.orEmpty()
        return ApkGate.ApkInfo(p.packageName, sha, p.longVersionCode)
    }

    /**
     * The archive's ApplicationInfo has no source paths, so both are pointed at the file before
     * loadLabel can read the APK's resources. The label comes back empty when the archive cannot
     * be parsed, or when the label equals the package name, which loadLabel falls back to when the
     * app has no label.
     */
    private fun label(pkg: String, file: File): String {
        val archive = packageManager.getPackageArchiveInfo(file.path, 0)?.applicationInfo ?: return ""
        archive.sourceDir = file.path
        archive.publicSourceDir = file.path
        return archive.loadLabel(packageManager).toString().takeIf { it != pkg }.orEmpty()
    }

    /**
     * The replace and auto extras are both true exactly when a pending replace is passed; without
     * one, the label extra is empty.
     */
    private fun updateIntent(id: String, pkg: String, pending: ReplaceStore.Pending?): Intent =
        Intent(this, InstallUpdateActivity::class.java)
            .putExtra(InstallUpdateActivity.EXTRA_ID, id)
            .putExtra(InstallUpdateActivity.EXTRA_PACKAGE, pkg)
            .putExtra(InstallUpdateActivity.EXTRA_LABEL, pending?.label.orEmpty())
            .putExtra(InstallUpdateActivity.EXTRA_REPLACE, pending != null)
            .putExtra(InstallUpdateActivity.EXTRA_AUTO, pending != null)

    /** Opens the prompt now when Android lets the app, and leaves a notification either way. */
    private fun prompt(id: Int, title: String, intent: Intent) {
        // Posting first means the way back exists even if the start below is refused.
        notify(id, UPDATE_CHANNEL, title, "Tap to continue.", intent)
        try {
            // The NEW_TASK flag goes on a copy, because starting an activity from the application
            // context requires it, and the caller's intent stays unchanged.
            startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // Background starts may be refused; the notification stays.
        }
    }

    private fun notify(id: Int, channel: String, title: String, text: String, intent: Intent) {
        // The notification id is also the request code, so each id keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT swaps in the newest extras.
        val open = PendingIntent.getActivity(this, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        try {
            getSystemService(NotificationManager::class.java).notify(id, notification)
        } catch (_: SecurityException) {
            // Notifications not allowed.
        }
    }

    companion object {
        const val PIPE_CHANNEL = "botlink.pipe"
        const val UPDATE_CHANNEL = "botlink.update"
        /**
         * Without GET_SIGNING_CERTIFICATES, signingInfo stays null and info() gives an empty
         * fingerprint.
         */
        private const val SIGNING = PackageManager.GET_SIGNING_CERTIFICATES
    }
}
