/*
 * Receives the platform installer's status for an install or uninstall that InstallUpdateActivity
 * committed. A prompt the user must confirm goes to the showing install screen; the outcome goes
 * to the APK store through InstallBridge.
 */
package org.garvavex.botlink.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The platform installer always sets a status; without one there is no result yet.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val id = intent.getStringExtra(InstallUpdateActivity.EXTRA_ID).orEmpty()
        val pkg = intent.getStringExtra(InstallUpdateActivity.EXTRA_PACKAGE).orEmpty()
        val uninstall = intent.getStringExtra(InstallUpdateActivity.EXTRA_OP) == InstallUpdateActivity.OP_UNINSTALL
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                val screen = InstallBridge.activity
                if (screen != null) screen.startConfirmation(confirm)
                else context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> {
                if (uninstall) InstallBridge.store?.onUninstalled(pkg)
                else InstallBridge.report(context, id, true, "installed", "Installed.")
                InstallBridge.activity?.finishIfSilent()
            }
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                if (uninstall || InstallBridge.store?.onInstallIncompatible(id, message) != true) failed(context, id, uninstall, message)
            else -> failed(context, id, uninstall, message)
        }
    }

    private fun failed(context: Context, id: String, uninstall: Boolean, message: String) {
        val status = if (uninstall) "failed:uninstall_failed" else "install_failed"
        InstallBridge.report(context, id, false, status, message.ifBlank { "The installer refused." })
    }
}
