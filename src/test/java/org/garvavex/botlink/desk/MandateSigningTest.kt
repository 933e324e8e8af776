package org.garvavex.botlink.desk

import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.MainActivity
import org.garvavex.botlink.WalletStandIn
import org.garvavex.botlink.crypto.NoteCrypto
import org.garvavex.botlink.BotLinkDevice.Companion.settle
import org.garvavex.botlink.BotLinkDevice.Companion.viewModelOf
import org.garvavex.botlink.net.lanCompanion
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.stellar.sdk.ManageDataOperation
import org.stellar.sdk.Network
import org.stellar.sdk.Transaction

@RunWith(RobolectricTestRunner::class)
class MandateSigningTest {
    private val app = RuntimeEnvironment.getApplication() as BotLinkApp

    @After
    fun stop() {
        // Running the main looper once more lets work posted from the link threads finish before
        // the hub stops for the next test.
        settle { true }
        app.hub.stop()
    }

    @Test
    fun aMandateFromThePcIsSignedInTheWalletAndSentBack() {
        val wallet = WalletStandIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val vm = viewModelOf(activity)
        app.hub.start()
        val pc = lanCompanion(app)
        // Unix seconds one hour ahead, so the mandate stays unexpired while the test runs.
        val expiry = System.currentTimeMillis() / 1000 + 3600
        pc.send(JSONObject().put("kind", "mandate.request").put("mandate", JSONObject()
            .put("mandate_id", "m1").put("agent_id", "agent").put("key_id", wallet.keys.accountId)
            .put("network", "stellar:testnet").put("expiry", expiry)))
        // The request reaches the desk state from a link thread, so the looper runs until it shows
        // up as pendingMandate.
        settle { app.desk.state.value.pendingMandate != null }

        vm.signMandate(activity, app.desk.state.value.pendingMandate!!)
        wallet.answer(controller)

        val signed = pc.next()!!
        assertEquals("mandate.signed", signed.getString("kind"))
        val tx = Transaction.fromEnvelopeXdr(signed.getString("xdr"), Network.TESTNET) as Transaction
        assertTrue(wallet.keys.verify(tx.hash(), tx.signatures[0].signature.signature))
        // The ManageData value carries the proof: its hex must equal mandateHash of the mandate
        // echoed back in the reply.
        val proof = (tx.operations[0] as ManageDataOperation).value
        assertEquals(DeskProof.mandateHash(DeskJson.toMap(signed.getJSONObject("mandate"))),
            NoteCrypto.hex(proof))
        pc.close()
    }

    @Test
    fun aProposalIsAllowedThroughTheWalletOrDeniedWithItsReason() {
        val wallet = WalletStandIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val vm = viewModelOf(activity)
        app.hub.start()
        val pc = lanCompanion(app)
        val expires = System.currentTimeMillis() / 1000 + 600
        // With signer true the proposal is an origin.register naming the wallet's key on testnet;
        // otherwise it is a plain action with no signer.
        fun proposal(id: String, signer: Boolean) = JSONObject().put("kind", "proposal").put("proposal", JSONObject()
            .put("id", id).put("action", "deploy").put("expires_at", expires).put("decision", "pending")
            .put("kind", if (signer) "origin.register" else "action").put("approval", JSONObject().put("ref", id))
            .apply { if (signer) put("signer", JSONObject().put("key_id", wallet.keys.accountId).put("network", "stellar:testnet")) })
        pc.send(proposal("p1", signer = true))
        pc.send(proposal("p2", signer = false))
        settle { app.desk.state.value.proposals.size == 2 }
        val (p1, p2) = listOf("p1", "p2").map { id -> app.desk.state.value.proposals.first { it.id == id } }

        vm.allowProposal(activity, p1)
        wallet.answer(controller)
        val allowed = pc.next()!!
        assertEquals("p1", allowed.getString("ref"))
        assertTrue(allowed.getBoolean("allow") && allowed.getString("approvalXdr").isNotBlank())

        vm.allowProposal(activity, p2)
        // p2 lies outside any mandate, so allowing it only sets this toast and sends nothing: the
        // next message the PC reads is the denial.
        settle { vm.ui.value.toast == "Outside any mandate. Sign a mandate first." }
        vm.denyProposal(p2, "not now")
        val denied = pc.next()!!
        assertEquals(listOf(false, "not now"), listOf(denied.getBoolean("allow"), denied.getString("reason")))
        // expires_at is inclusive: at exactly that second the decision reads expired, and one
        // second earlier it is still pending.
        assertEquals("expired", p2.effectiveDecision(expires))
        assertEquals("pending", p2.effectiveDecision(expires - 1))
        pc.close()
    }

    @Test
    fun proofsRefuseABadKeyAndHashTheSameMandateAlike() {
        // A string that is not a Stellar key yields null instead of a transaction.
        assertNull(DeskProof.phoneTxXdr("not-a-key", "botlink.mandate", "00", 1))
        val a = DeskJson.toMap(JSONObject("""{"b":1,"a":{"y":[1,"x"],"x":null}}"""))
        val b = DeskJson.toMap(JSONObject("""{"a":{"x":null,"y":[1,"x"]},"b":1}"""))
        // The same content in a different key order must hash alike.
        assertEquals(DeskProof.mandateHash(a), DeskProof.mandateHash(b))
        // Converting back to JSON keeps the same serialized length, so the null entry is not
        // dropped.
        assertEquals(JSONObject("""{"b":1,"a":{"y":[1,"x"],"x":null}}""").toString().length, DeskJson.toJson(a).toString().length)
        // A missing value shortens to an em dash.
        assertEquals("—", DeskProof.short(null))
    }
}
