/*
 * Immutable desk snapshot that the store publishes as a flow.
 */
package org.garvavex.botlink.desk

data class DeskState(
    val proposals: List<Proposal> = emptyList(),
    val records: List<RecordRow> = emptyList(),
    val policy: DeskPolicy = DeskPolicy(),
    val mandate: MandateView? = null,
    val pendingMandate: MandateView? = null,
    val lastError: String? = null,
) {
    /**
     * Counts proposals whose effectiveDecision at nowSec is "pending"; an empty list gives 0.
     */
    fun badge(nowSec: Long): Int = proposals.count { it.effectiveDecision(nowSec) == "pending" }
}
