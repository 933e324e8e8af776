/*
 * The launcher screen. It starts the link service, hosts the home screen, asks FlipSend about its
 * pipe, and takes the wallet's botlink:// callbacks to the view model.
 */
package org.garvavex.botlink

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import org.garvavex.botlink.flipsend.FlipSendPipe
import org.garvavex.botlink.service.LinkService
import org.garvavex.botlink.ui.BotLinkViewModel
import org.garvavex.botlink.ui.Home
import org.garvavex.botlink.ui.theme.BotLinkTheme
import org.garvavex.botlink.wallet.WalletSign

class MainActivity : ComponentActivity() {
    private val vm: BotLinkViewModel by viewModels { BotLinkViewModel.factory(application) }

    private val pipeQuery = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val extras = result.data?.extras
        vm.onPipeResult(FlipSendPipe.parseActivityResult(result.resultCode,
            extras?.let { e -> e.keySet().associateWith { @Suppress("DEPRECATION") e.get(it) } }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        LinkService.start(this)
        onCallback(intent)
        setContent {
            BotLinkTheme {
                Home(vm, onQueryPipe = { vm.pipeQueryIntent()?.let { runCatching { pipeQuery.launch(it) } } })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onCallback(intent)
    }

    override fun onResume() {
        super.onResume()
        vm.refreshFlipSend()
        // Back from an uninstall prompt: a pending reinstall moves on once the old package is gone.
        (application as BotLinkApp).hub.apkStore?.onHostResume()
    }

    /** botlink://approve|mandate/signed and botlink://x402/signed carry the wallet's signed XDR. */
    private fun onCallback(intent: Intent?) {
        val uri = intent?.data ?: return
        WalletSign.deskCallback(uri)?.let { (kind, xdr) ->
            if (kind == "mandate") vm.onMandateSigned(xdr) else vm.onApprovalSigned(xdr)
            return
        }
        WalletSign.xdrFromCallback(uri)?.let { vm.onSignedXdr(it) }
    }
}
