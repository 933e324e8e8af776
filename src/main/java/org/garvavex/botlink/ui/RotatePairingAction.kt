/*
 * Zero-argument action that forwards each call to the view model's rotatePairing.
 */
package org.garvavex.botlink.ui

class RotatePairingAction(
    private val viewModel: BotLinkViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rotatePairing()
    }
}
