/*
 * Joins the install screen, the installer's result broadcast and the APK store, which live apart:
 * the store that results go to, and the install screen now showing.
 */
package org.garvavex.botlink.update

import android.content.Context

object InstallBridge {
    @Volatile var store: ApkStore? = null
    @Volatile var activity: InstallUpdateActivity? = null

    /** Sends a result for transfer [id] to the PC; without a store or an id there is nobody to tell. */
    fun report(context: Context, id: String, ok: Boolean, status: String, message: String) {
        if (id.isBlank()) return
        store?.report(id, ok, status, message)
    }
}
