package org.garvavex.botlink.protocol

import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.BotLinkDevice.Companion.click
import org.garvavex.botlink.BotLinkDevice.Companion.screenText
import org.garvavex.botlink.BotLinkDevice.Companion.settle
import org.garvavex.botlink.BotLinkDevice.Companion.viewModelOf
import org.garvavex.botlink.MainActivity
import org.garvavex.botlink.WalletStandIn
import org.garvavex.botlink.net.lanCompanion
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.stellar.sdk.KeyPair

@RunWith(RobolectricTestRunner::class)
class X402PaymentTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp

    /** Compose's frame must not be left pending, or the next test's screen never recomposes. */
    @After
    fun stop() {
        // A final looper round clears the pending frame before the hub stops.
        settle { true }
        app.hub.stop()
    }

    @Test
    fun aPaymentRequestIsApprovedSignedInTheWalletAndPaid() {
        val wallet = WalletStandIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        app.pairing.setActionsArmed(true)
        app.hub.start()
        val pc = lanCompanion(app)
        // Builds a 40-cent request to a random account; its payment-required JSON and SEP-7 string
        // both ride on the note.
        val request = X402.signRequest("p1", 40, KeyPair.random().accountId)
        pc.send(JSONObject().put("v", 1).put("id", "p1").put("from", "bot").put("kind", "act")
            .put("text", "Pay for the API call").put("wantsAction", true).put("cents", 40)
            .put("x402", JSONObject(request.paymentRequired)).put("sep7", request.sep7))
        settle { app.notes.notes.value.any { it.id == "p1" } }
        // An extra round lets the arrived note compose before it is tapped.
        settle { true }
        // The row's exact text joins title, state and age with middle dots; a change to that
        // wording breaks this tap.
        click(activity, "Pay for the API call · Needs your approve · now")
        click(activity, "Approve")
        // The approval reaches the PC before any signing starts.
        assertEquals("approved", pc.next()!!.getString("text"))
        click(activity, "Sign in wallet")
        wallet.answer(controller)

        // The second message is the payment result, sent after the wallet answers.
        val paid = pc.next()!!
        assertTrue(paid.getBoolean("paid"))
        assertTrue(paid.getString("signedXdr").isNotBlank())
        pc.close()
    }

    @Test
    fun aNoteWithoutASigningRequestSaysSo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = viewModelOf(activity)
        // An empty request string must yield the no-request message instead of a wallet launch.
        vm.signInWallet(activity, "")
        settle { "No SEP-7 signing request on this note." in screenText(activity) }
    }
}
