/*
 * A cart repository that mirrors a checkout session. Construction opens the session for the order.
 * Then, on the main dispatcher, each session snapshot is fed into setState through
 * CreateNewOrderStateUpdate.
 */
package cn.pelvidor.cashier.retail.pkg.ui.cashier.viewmodel

import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionManager
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import com.airbnb.mvrx.ExperimentalMavericksApi
import com.airbnb.mvrx.MavericksRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The cashier page's cart state. It opens the checkout session of its order and applies every
 * state the session gives through [CreateNewOrderStateUpdate].
 */
@OptIn(ExperimentalMavericksApi::class)
class CashViewModel(orderNo: String, member: MemberInfo? = null) :
    MavericksRepository<CashState>(CashState(), CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), false) {
    /** The id of the checkout session this cart follows. */
    val checkoutSessionId: String

    init {
        val session = CheckoutSessionManager.openCashierSession(orderNo, member)
        // The id is read once from the session's state at construction, so it stays fixed even if
        // later snapshots differ.
        checkoutSessionId = session.state.value.sessionId
        // The collection runs for as long as coroutineScope lives.
        coroutineScope.launch {
            session.state.collect { snapshot -> setState(CreateNewOrderStateUpdate(snapshot, this@CashViewModel, session)) }
        }
    }
}
