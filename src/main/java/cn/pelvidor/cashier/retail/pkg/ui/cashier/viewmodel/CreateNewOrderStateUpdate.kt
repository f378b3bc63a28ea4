/*
 * A state reducer that applies a checkout snapshot only while it is still current: its session id
 * must match the view model's, and it must equal the session's latest state. Otherwise, state is
 * returned unchanged.
 */
package cn.pelvidor.cashier.retail.pkg.ui.cashier.viewmodel

import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSession
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionState

internal class CreateNewOrderStateUpdate(
    private val snapshot: CheckoutSessionState,
    private val viewModel: CashViewModel,
    private val session: CheckoutSession,
) : (CashState) -> CashState {
    override fun invoke(state: CashState): CashState =
        if (snapshot.sessionId == viewModel.checkoutSessionId && snapshot == session.state.value) {
            state.withCheckout(snapshot)
        } else {
            state
        }
}
