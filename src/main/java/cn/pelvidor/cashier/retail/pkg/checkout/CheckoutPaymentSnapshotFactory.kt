/*
 * Decides whether the session state's order draft may be handed to payment. It returns Ready with
 * that draft only when pricing is READY and all identity and revision fields agree, otherwise
 * Blocked with the pricing message.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

object CheckoutPaymentSnapshotFactory {
    fun isCurrent(snapshot: CheckoutPaymentSnapshot, state: CheckoutSessionState): Boolean {
        val draft = state.orderDraft ?: return false
        // A snapshot counts as current only when state, snapshot and draft agree on session,
        // order, revision and pricing revision, so one stale revision fails it.
        return state.pricingStatus == CheckoutPricingStatus.READY &&
            snapshot.sessionId == state.sessionId &&
            snapshot.orderNo == state.orderNo &&
            snapshot.revision == state.revision &&
            snapshot.pricingRevision == state.pricingRevision &&
            draft.sessionId == snapshot.sessionId &&
            draft.orderNo == snapshot.orderNo &&
            draft.revision == snapshot.revision &&
            draft.pricingRevision == snapshot.pricingRevision
    }

    fun create(state: CheckoutSessionState): PaymentSnapshotResult {
        state.orderDraft?.let { draft ->
            if (isCurrent(draft, state)) return PaymentSnapshotResult.Ready(draft)
        }
        return PaymentSnapshotResult.Blocked(
            OrderAssembler.pricingMessage(state.pricingStatus, state.pricingError),
        )
    }
}
