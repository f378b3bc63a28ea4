/*
 * Keeps a registry of open checkout pricing sessions keyed by a random session id, with lookups by
 * id or by order number. Every method is synchronized on the object, so the map and the session
 * calls made from it, such as member updates, pricing refreshes and closing, all run under one
 * lock.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.cashier.retail.pkg.ui.cashier.manager.OrderManager
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import cn.pelvidor.lib.base.log.PromotionLog
import com.google.gson.Gson
import java.util.UUID

object CheckoutSessionManager {
    /**
     * The map keeps insertion order, so findByOrderNo returns the earliest opened session when two
     * share an order number, and bulk refreshes run in opening order.
     */
    private val sessions = linkedMapOf<String, CheckoutSession>()

    @Synchronized
    fun openCashierSession(orderNo: String, member: MemberInfo?): CheckoutSession {
        val sessionId = UUID.randomUUID().toString()
        PromotionLog.d(
            "打开收银算价会话 orderNo=$orderNo, sessionId=$sessionId, hasMember=${member != null}",
            "CheckoutSession",
        )
        // These callbacks only log, and they print the session id and order number captured when
        // the session is opened.
        val session = CheckoutSession(
            sessionId = sessionId,
            orderNo = orderNo,
            initialMember = member,
            // Only the current cart of the same order is carried into the session
            initialCartJson = OrderManager.xOrder?.takeIf { it.orderNo == orderNo }?.let(Gson()::toJson).orEmpty(),
            paymentSnapshotCallback = { snapshot: CheckoutPaymentSnapshot ->
                PromotionLog.d("支付快照更新 orderNo=$orderNo, revision=${snapshot.revision}", tag = "CheckoutSession")
            },
            onSessionUpdated = {
                PromotionLog.d("会话已更新 sessionId=$sessionId", tag = "CheckoutSession")
            },
            onSessionClosed = {
                PromotionLog.d("会话已关闭 sessionId=$sessionId", tag = "CheckoutSession")
            },
        )
        sessions[sessionId] = session
        return session
    }

    @Synchronized
    fun find(sessionId: String): CheckoutSession? = sessions[sessionId]

    @Synchronized
    fun findByOrderNo(orderNo: String): CheckoutSession? = sessions.values.find { it.state.value.orderNo == orderNo }

    @Synchronized
    fun updateMemberAccounts(identifier: String?, transform: (MemberInfo) -> MemberInfo) {
        if (identifier.isNullOrBlank()) {
            PromotionLog.w("会员标识为空，跳过会话会员账户更新", tag = "CheckoutSession")
            return
        }
        // Only sessions whose current member matches the identifier are changed, and sessions
        // without a member are skipped. The transformed copy replaces the member through
        // updateMember.
        sessions.values
            .filter { session ->
                session.state.value.member?.let { member ->
                    CheckoutMemberBinding.matches(member, identifier)
                } == true
            }
            .forEach { session ->
                val member = session.state.value.member ?: return@forEach
                session.updateMember(transform(member))
                PromotionLog.d("更新会话会员账户 orderNo=${session.state.value.orderNo}", tag = "CheckoutSession")
            }
    }

    @Synchronized
    fun closeAll() {
        // Each session is closed before the map is cleared, so no closed session can still be
        // found.
        sessions.values.forEach(CheckoutSession::close)
        sessions.clear()
    }

    @Synchronized
    fun close(sessionId: String) {
        // An unknown id is ignored, because remove returns null and close is not called.
        sessions.remove(sessionId)?.close()
    }

    @Synchronized
    fun setPaymentActive(orderNo: String, active: Boolean) {
        if (orderNo.isBlank()) {
            PromotionLog.w("订单号为空，忽略支付状态标记 active=$active", tag = "CheckoutSession")
            return
        }
        PromotionLog.d("标记会话支付状态 orderNo=$orderNo, active=$active", tag = "CheckoutSession")
        // Only the first session found for the order is marked, and an order with no session is
        // ignored after the log line.
        findByOrderNo(orderNo)?.setPaymentActive(active)
    }

    @Synchronized
    fun claimPromotionEndedNotice(orderNo: String?, noticeId: Long): Boolean {
        // A null order number, or one without a session, falls through to the warning and returns
        // false. Otherwise the session decides whether this notice id is claimed.
        val session = orderNo?.let(::findByOrderNo)
        if (session != null) {
            val claimed = session.claimPromotionEndedNotice(noticeId)
            PromotionLog.d(
                "领取活动结束提示 orderNo=$orderNo, noticeId=$noticeId, claimed=$claimed",
                tag = "CheckoutSession",
            )
            return claimed
        }
        PromotionLog.w("领取活动结束提示失败：订单无对应会话 orderNo=$orderNo, noticeId=$noticeId", tag = "CheckoutSession")
        return false
    }

    @Synchronized
    fun refreshAllPricing() {
        PromotionLog.d("刷新全部算价会话 count=${sessions.size}", tag = "CheckoutSession")
        sessions.values.forEach(CheckoutSession::refreshPricing)
    }

    @Synchronized
    fun refreshAllPricingAfterPromotionChanged(previousActivities: Map<String, ActivityBean> = emptyMap()) {
        PromotionLog.d(
            "促销活动变更，刷新全部算价会话 count=${sessions.size}, previousActivities=${previousActivities.size}",
            tag = "CheckoutSession",
        )
        // The previous activities map defaults to empty and is passed unchanged to each session.
        sessions.values.forEach { session ->
            session.refreshPricingForPromotionChange(previousActivities)
        }
    }
}
