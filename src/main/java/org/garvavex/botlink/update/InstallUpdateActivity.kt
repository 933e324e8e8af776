/*
 * Runs one package install or uninstall through the platform PackageInstaller, with every setting
 * taken from intent extras. loadExtras copies the extras into mutable fields on each onCreate and
 * onNewIntent. go() then starts the work at once when auto is set, or later from the Compose
 * button. Both paths give the installer a PendingIntent aimed at InstallResultReceiver, and
 * failures go to InstallBridge.report. The activity publishes itself in InstallBridge.activity,
 * and onResume retries an install once the unknown-sources permission is granted or advances past
 * an uninstall once the target package is gone.
 */
package org.garvavex.botlink.update

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import org.garvavex.botlink.R
import org.garvavex.botlink.ui.theme.BotLinkTheme
import org.garvavex.botlink.ui.theme.Cream
import org.garvavex.botlink.ui.theme.DeepSpace
import org.garvavex.botlink.ui.theme.Gold
import org.garvavex.botlink.ui.theme.GoldInk

class InstallUpdateActivity : ComponentActivity() {
    /**
     * Blank until loadExtras runs; while blank the button stays disabled unless the phase is
     * uninstall.
     */
    private var apkPath = ""
    private var transferId = ""
    private var versionLabel = ""
    /**
     * Same default as loadExtras applies when the package extra is missing or blank.
     */
    private var targetPackage: String = "org.garvavex.stellarsend"
    private var appLabel = "FlipSend"
    private var replace = false
    /**
     * Holds whatever string the phase extra carried; go() treats any value other than
     * PHASE_UNINSTALL as an install.
     */
    private var phase = PHASE_INSTALL
    private var auto = true
    /**
     * Set when startInstall sends the user to the unknown-sources settings screen, so onResume
     * knows to retry the install.
     */
    private var waitingPermission = false

    /**
     * Compose state, so each assignment below recomposes the screen without extra calls.
     */
    private var message by mutableStateOf("Update is ready.")
        private set
    private var busy by mutableStateOf(false)
        private set
    /**
     * When false the surface and window are transparent and only an empty Box is drawn.
     */
    private var showUi by mutableStateOf(true)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published before go() can start any installer work.
        InstallBridge.activity = this
        loadExtras(intent)
        applyWindowForUi()
        setContent {
            BotLinkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = if (showUi) DeepSpace else Color.Transparent,
                    contentColor = Cream,
                ) {
                    if (!showUi) {
                        Box(Modifier.fillMaxSize())
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(DeepSpace)
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(titleText(), color = Cream, style = MaterialTheme.typography.titleLarge)
                            CardBlock {
                                Text(bodyText(), color = Cream, style = MaterialTheme.typography.bodyLarge)
                            }
                            Text(message, color = Cream, fontSize = 16.sp, style = MaterialTheme.typography.bodyLarge)
                            // For example, busy=false with a blank apkPath enables the button only
                            // in the uninstall phase.
                            val canStart = !busy && (apkPath.isNotBlank() || phase == PHASE_UNINSTALL)
                            Button(
                                onClick = { go() },
                                enabled = canStart,
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Gold, contentColor = GoldInk,
                                    disabledContainerColor = Gold, disabledContentColor = GoldInk,
                                ),
                            ) { Text(buttonText(), color = GoldInk) }
                        }
                    }
                }
            }
        }
        // Runs after setContent so any message set by go() is drawn on the first frame.
        if (auto) go()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the extras just loaded.
        setIntent(intent)
        loadExtras(intent)
        applyWindowForUi()
        // Cleared first because startInstall and startUninstall return early while busy, which
        // would block the new request.
        busy = false
        if (auto) go()
    }

    override fun onResume() {
        super.onResume()
        InstallBridge.activity = this
        // Reached when the user comes back from the settings screen that startInstall opened.
        if (waitingPermission && canInstall()) {
            waitingPermission = false
            startInstall()
            return
        }
        // The ACTION_DELETE fallback in startUninstall has no result callback, so this check is
        // what notices that the package is gone.
        if (phase == PHASE_UNINSTALL && !isInstalled(targetPackage)) onUninstalledLocal()
    }

    override fun onDestroy() {
        // Identity check, so an older instance being destroyed does not clear a newer one.
        if (InstallBridge.activity === this) InstallBridge.activity = null
        super.onDestroy()
    }

    private fun applyWindowForUi() {
        if (showUi) window.setBackgroundDrawableResource(R.color.ink)
        else window.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Only the hidden, automatic-replace mode closes itself here; a visible screen stays open.
     */
    fun finishIfSilent() {
        if (!showUi) finish()
    }

    /**
     * On failure this forces the screen visible and reports the error. An install failure here
     * always uses "install_failed", whatever replace is.
     */
    fun startConfirmation(confirm: Intent) {
        try {
            startActivity(confirm)
        } catch (error: Exception) {
            showUi = true
            applyWindowForUi()
            message = error.message ?: "Could not open the system prompt."
            val resultKey = if (phase == PHASE_UNINSTALL) {
                "failed:uninstall_failed"
            } else {
                "install_failed"
            }
            InstallBridge.report(this, transferId, false, resultKey, message)
        }
    }

    private fun loadExtras(intent: Intent) {
        apkPath = intent.getStringExtra(EXTRA_PATH).orEmpty()
        transferId = intent.getStringExtra(EXTRA_ID).orEmpty()
        versionLabel = intent.getStringExtra(EXTRA_VERSION).orEmpty()
        // A missing or blank extra falls back to the same defaults as the fields.
        targetPackage = intent.getStringExtra(EXTRA_PACKAGE).orEmpty().ifBlank { "org.garvavex.stellarsend" }
        appLabel = intent.getStringExtra(EXTRA_LABEL).orEmpty().ifBlank { "FlipSend" }
        replace = intent.getBooleanExtra(EXTRA_REPLACE, false)
        phase = intent.getStringExtra(EXTRA_PHASE).orEmpty().ifBlank { PHASE_INSTALL }
        auto = intent.getBooleanExtra(EXTRA_AUTO, true)
        // Automatic replaces run without the activity's own screen.
        showUi = !(replace && auto)
        // Reset on every load, so text from an earlier failure does not carry over to a new
        // request.
        message = if (phase == PHASE_UNINSTALL) "Opening Uninstall…" else "$appLabel is ready to install."
    }

    private fun titleText(): String =
        if (phase == PHASE_UNINSTALL) "Replace $appLabel" else "Install $appLabel"

    private fun bodyText(): String {
        // For example, versionLabel "2.1" gives " (2.1)", and a blank one gives "".
        val label = if (versionLabel.isBlank()) "" else " ($versionLabel)"
        // Order matters: the replace branches come first, so the generic same-signer wording
        // appears only when replace is false.
        return if (replace && phase == PHASE_UNINSTALL) {
            "This app's phone data clears, but GarvaVex backups/$appLabel is kept."
        } else if (replace) {
            "Install $appLabel$label. GarvaVex backups/$appLabel is kept."
        } else if (versionLabel.isBlank()) {
            "Replace the FlipSend already on this phone. Same package, same signer. No uninstall."
        } else {
            "Replace the FlipSend already on this phone with $versionLabel. Same package, same signer. No uninstall."
        }
    }

    private fun buttonText(): String = if (phase == PHASE_UNINSTALL) "Uninstall" else "Install"

    private fun go() {
        if (phase == PHASE_UNINSTALL) startUninstall() else startInstall()
    }

    /**
     * The guard makes repeat calls from onResume and startUninstall act once. Switching to the
     * install phase means the next go() installs, and the store is told only if InstallBridge has
     * one.
     */
    private fun onUninstalledLocal() {
        if (phase != PHASE_UNINSTALL) return
        phase = PHASE_INSTALL
        busy = false
        message = "Uninstalled. Opening Install…"
        InstallBridge.store?.onUninstalled(targetPackage)
    }

    private fun startUninstall() {
        if (busy) return
        // Refuses a blank target and never uninstalls this app's own package.
        if (targetPackage.isBlank() || targetPackage == "org.garvavex.botlink") {
            message = "Will not uninstall Bot Link."
            return
        }
        // When the target is already absent, it skips the prompt and goes straight to the install
        // phase.
        if (!isInstalled(targetPackage)) {
            onUninstalledLocal()
            return
        }
        busy = true
        message = "Opening the system uninstall prompt…"
        try {
            val installer = packageManager.packageInstaller
            val intent = Intent(this, InstallResultReceiver::class.java)
                .putExtra(EXTRA_PATH, apkPath)
                .putExtra(EXTRA_ID, transferId)
                .putExtra(EXTRA_PACKAGE, targetPackage)
                .putExtra(EXTRA_OP, OP_UNINSTALL)
            // The fixed request code with FLAG_UPDATE_CURRENT means a newer uninstall replaces the
            // extras of an earlier pending one. FLAG_MUTABLE lets the installer add its status
            // extras.
            val pending = PendingIntent.getBroadcast(
                this,
                UNINSTALL_REQ,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            installer.uninstall(targetPackage, pending.intentSender)
        } catch (error: Exception) {
            try {
                // The platform delete screen is the fallback. busy is cleared because no result
                // arrives from it, and onResume detects the outcome instead.
                startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$targetPackage")))
                busy = false
                message = "Confirm Uninstall. This app's phone data clears, but GarvaVex backups/${appLabel} is kept."
            } catch (fallback: Exception) {
                busy = false
                showUi = true
                applyWindowForUi()
                message = fallback.message ?: error.message ?: "Uninstall failed."
                InstallBridge.report(
                    this, transferId, false,
                    "failed:uninstall_failed", message,
                )
            }
        }
    }

    private fun startInstall() {
        if (busy) return
        if (!canInstall()) {
            waitingPermission = true
            showUi = true
            applyWindowForUi()
            // This names Bot Link itself, since the permission belongs to the installing app, not
            // to the target.
            val uri = Uri.parse("package:$packageName")
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
            message = "Allow installs from Bot Link, then come back. One more tap."
            return
        }
        busy = true
        message = "Opening the system installer…"
        try {
            commitSession()
        } catch (error: Exception) {
            busy = false
            showUi = true
            applyWindowForUi()
            message = error.message ?: "Install failed."
            // Replace flows use the "failed:" prefixed key; plain installs do not.
            val resultKey = if (replace) {
                "failed:install_failed"
            } else {
                "install_failed"
            }
            InstallBridge.report(this, transferId, false, resultKey, message)
        }
    }

    @Throws(IOException::class)
    private fun commitSession() {
        val file = File(apkPath)
        // check throws IllegalStateException, which startInstall catches like any other failure
        // and reports.
        check(file.isFile) { "APK missing from app storage." }
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Binds the session to targetPackage, so the installer rejects an APK that declares a
        // different package.
        params.setAppPackageName(targetPackage)
        // setDontKillApp exists only from API 34 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) params.setDontKillApp(true)
        val sessionId = installer.createSession(params)
        // The session and the stream close through use blocks. The whole APK is copied and fsynced
        // before commit, because the installer reads only what was written.
        installer.openSession(sessionId).use { installSession ->
            // A failed copy abandons the session, so its staged space does not build up.
            try {
                installSession.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                    installSession.fsync(output)
                }
            } catch (error: Exception) {
                installSession.abandon()
                throw error
            }
            val intent = Intent(this, InstallResultReceiver::class.java)
                .putExtra(EXTRA_PATH, apkPath)
                .putExtra(EXTRA_ID, transferId)
                .putExtra(EXTRA_PACKAGE, targetPackage)
                .putExtra(EXTRA_OP, OP_INSTALL)
            // Using sessionId as the request code keeps each install's PendingIntent separate, so
            // concurrent sessions do not overwrite each other's extras.
            val pending = PendingIntent.getBroadcast(
                this,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            installSession.commit(pending.intentSender)
        }
    }

    /**
     * True only once the user has allowed this app to install unknown apps.
     */
    private fun canInstall(): Boolean = packageManager.canRequestPackageInstalls()

    /**
     * A blank name counts as not installed. NameNotFoundException is the signal that the package
     * is absent.
     */
    private fun isInstalled(pkg: String): Boolean {
        if (pkg.isBlank()) return false
        return try {
            packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * OP_ and PHASE_ values share strings but travel in different extras: EXTRA_OP goes to
     * InstallResultReceiver, and EXTRA_PHASE comes into this activity.
     */
    companion object {
        const val EXTRA_AUTO = "auto"
        const val EXTRA_ID = "transfer_id"
        const val EXTRA_LABEL = "apk_label"
        const val EXTRA_OP = "apk_op"
        const val EXTRA_PACKAGE = "apk_package"
        const val EXTRA_PATH = "apk_path"
        const val EXTRA_PHASE = "apk_phase"
        const val EXTRA_REPLACE = "apk_replace"
        const val EXTRA_VERSION = "version_label"
        const val OP_INSTALL = "install"
        const val OP_UNINSTALL = "uninstall"
        const val PHASE_INSTALL = "install"
        const val PHASE_UNINSTALL = "uninstall"
        /**
         * Single request code shared by every uninstall PendingIntent.
         */
        private const val UNINSTALL_REQ = 73
    }
}
