/*
 * Queries the package manager about FlipSend: whether its package is installed, what its launch
 * intent is, and whether any activity resolves the QUERY_PIPE intent built by
 * FlipSendPipe.queryIntent. pipeStatus feeds the install check and the resolve result into
 * FlipSendPipe.initial to get the status shown in settings.
 */
package org.garvavex.botlink.flipsend

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Checks whether FlipSend is installed and whether it exports the QUERY_PIPE activity.
 */
class FlipSendDetector(private val context: Context) {
    val isInstalled: Boolean
        get() = try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means the package is installed; flags 0 asks for no extra details.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(FLIPSEND_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    fun launchIntent(): Intent? =
        context.packageManager.getLaunchIntentForPackage(FLIPSEND_PACKAGE)

    /** Resolves whether an activity handles the QUERY_PIPE intent. */
    fun pipeExport(): PipeExport {
        val intent = FlipSendPipe.queryIntent()
        @Suppress("DEPRECATION")
        val ri = context.packageManager.resolveActivity(intent, 0)
        // Only whether some activity resolves matters here; a null ResolveInfo means nothing
        // handles the action within FlipSend's package.
        return if (ri == null) PipeExport.Missing else PipeExport.Advertised
    }

    /** Settings status derived from install state and pipe export. */
    fun pipeStatus(): FlipSendPipe.Status =
        FlipSendPipe.initial(isInstalled, pipeExport() == PipeExport.Advertised)

    companion object {
        const val ACTION_QUERY_PIPE = "org.garvavex.stellarsend.action.QUERY_PIPE"
        const val FLIPSEND_PACKAGE = "org.garvavex.stellarsend"
    }
}
