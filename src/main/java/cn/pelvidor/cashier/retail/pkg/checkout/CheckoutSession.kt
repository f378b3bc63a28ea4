/*
 * Owns the live pricing of one checkout. The cart JSON becomes lines and products. Each change of
 * inputs publishes a new state and launches a pricing round on a background scope, and a round's
 * result is committed only if the revisions it started at still match the state. All mutable
 * fields and every state write are guarded by the session's own monitor, and each publish calls
 * onSessionUpdated while that lock is held. A committed round with a payment draft also hands the
 * draft to the snapshot callback; close cancels outstanding rounds and reports once through
 * onSessionClosed.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.db.entity.MultipleQueryProduct
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrder
import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.cashier.retail.pkg.mmkv.PromotionCache
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import cn.pelvidor.lib.base.log.PromotionLog
import cn.pelvidor.lib.common.extension.toBigDecimalWithScale
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/**
 * 一个订单的结算算价会话：带入购物车，在自己的协程作用域里算价，并保存最新状态。
 *
 * Each pricing round takes a new pricing revision; a result whose revisions are no longer the
 * state's is dropped. While payment is active, pricing rounds wait and run when it ends.
 */
class CheckoutSession(
    sessionId: String,
    orderNo: String,
    initialMember: MemberInfo?,
    initialCartJson: String,
    private val paymentSnapshotCallback: (CheckoutPaymentSnapshot) -> Unit,
    private val onSessionUpdated: () -> Unit,
    private val onSessionClosed: () -> Unit,
) {
    /**
     * The Default dispatcher keeps pricing off the caller's thread. The supervisor job keeps one
     * failed round from cancelling the others, and close cancels them all at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state: MutableStateFlow<CheckoutSessionState>
    val state: StateFlow<CheckoutSessionState>
    /**
     * The extra buffer lets up to 16 failure statuses be emitted without suspending while
     * subscribers lag; with no subscriber at all an emission is simply dropped.
     */
    private val _pricingFailures = MutableSharedFlow<CheckoutPricingStatus>(extraBufferCapacity = 16)

    /** The status of each failed manual-selection try; the session kept its previous state. */
    val pricingFailures: SharedFlow<CheckoutPricingStatus> = _pricingFailures.asSharedFlow()
    /**
     * These four fields are read and written only under the session lock. paymentActive holds
     * rounds back, pricingHeld records that one was held, and closed turns every later call into a
     * no-op.
     */
    private var paymentActive = false
    private var pricingHeld = false
    private var closed = false
    /**
     * The notice id last handed out by claimPromotionEndedNotice, kept so the same notice can't be
     * claimed twice.
     */
    private var claimedNoticeId: Long? = null

    /**
     * _state must be assigned before the read-only view and before the first round, which reads
     * _state.value. A cart JSON whose products field is null also yields an empty cart.
     */
    init {
        // A blank cart JSON is an empty cart.
        val products = initialCartJson.ifBlank { null }?.let { Gson().fromJson(it, XOrder::class.java) }?.products.orEmpty()
        _state = MutableStateFlow(
            CheckoutSessionState(
                sessionId = sessionId,
                orderNo = orderNo,
                lines = products.map(::toLine),
                orderData = initialCartJson,
                member = initialMember,
                rawProducts = products,
                finalProducts = products,
            ),
        )
        state = _state.asStateFlow()
        // startPricing expects its caller to hold the lock. Taking it here also makes the round
        // launched now wait to commit until construction has released the lock.
        synchronized(this) { startPricing() }
    }

    /** A new member (or none): the inputs change and the cart is priced again. */
    fun updateMember(member: MemberInfo?) = reprice { it.copy(member = member, revision = it.revision + 1) }

    /**
     * Prices the same inputs again. The revision stays the same and only the new round's
     * pricingRevision moves, which is still enough to make any in-flight round stale.
     */
    fun refreshPricing() = reprice { it }

    /**
     * Prices again with the new [PromotionCache.promotionActivity]. When activities the session had
     * hit are gone, the state carries a new promotion-ended notice id; [previous] (the activities
     * before the change, by id) names them in the log.
     */
    fun refreshPricingForPromotionChange(previous: Map<String, ActivityBean>) {
        // Activities without an id add nothing to the set, so a hit activity counts as ended only
        // when its id is absent from the current cache.
        val currentIds = PromotionCache.promotionActivity.mapNotNull { it.activityId }.toSet()
        reprice { state ->
            val ended = state.hitActivities.filter { it.activityId !in currentIds }
            // When no hit activity has ended, the revision still moves so the new round supersedes
            // any pending one, but no notice is raised.
            if (ended.isEmpty()) return@reprice state.copy(revision = state.revision + 1)
            // Names come from the activities as they were before the change where known, and
            // otherwise from the hit itself, since ended activities are gone from the cache.
            PromotionLog.d(
                "命中活动已结束 orderNo=${state.orderNo}, activities=${ended.map { previous[it.activityId]?.activityName ?: it.activityName }}",
                "CheckoutSession",
            )
            // Ids come from one counter shared by all sessions, so every notice id is new and a
            // late claim for an older id fails.
            state.copy(revision = state.revision + 1, promotionEndedNoticeId = noticeIds.incrementAndGet())
        }
    }

    /** True once for the state's pending promotion-ended notice; false after and for other ids. */
    @Synchronized
    fun claimPromotionEndedNotice(noticeId: Long): Boolean {
        // Example: the state carries notice 5. The first claim of 5 returns true; a second claim
        // of 5, or any claim of 4, returns false.
        if (_state.value.promotionEndedNoticeId != noticeId || claimedNoticeId == noticeId) return false
        claimedNoticeId = noticeId
        return true
    }

    /** While payment is active, pricing waits; a held round runs when payment ends. */
    @Synchronized
    fun setPaymentActive(active: Boolean) {
        paymentActive = active
        // Only switching payment off, with a round held and the session open, starts pricing.
        // Switching it on cancels nothing: a round already running still commits unless its
        // revisions no longer match the state.
        if (!active && pricingHeld && !closed) {
            pricingHeld = false
            startPricing()
        }
    }

    /**
     * Tries the checked activities as the manual selection. A successful pricing becomes the state;
     * a failed one keeps the state's pricing, hits and draft, carries its message as the state's
     * pricing error and sends its status to [pricingFailures].
     */
    fun tryManualSelection(activityIds: List<String>) {
        // The state is read under the lock. A closed session ignores the try.
        val base = synchronized(this) { if (closed) return else _state.value }
        // The trial bumps both revisions but is never published, so readers keep seeing the
        // current pricing while the try runs.
        val trial = base.copy(
            revision = base.revision + 1,
            pricingRevision = base.pricingRevision + 1,
            pricingStatus = CheckoutPricingStatus.CALCULATING,
            pricingError = null,
            manualSelectionActive = true,
            manualSelectActivityIds = activityIds,
            promotionActivities = PromotionCache.promotionActivity,
        )
        scope.launch {
            val priced = price(trial)
            // The outcome is decided under the lock. The emit below suspends, and a suspending
            // call can't sit inside synchronized, so it runs after the lock is released.
            val failed = synchronized(this@CheckoutSession) {
                val now = _state.value
                // Something else changed the session meanwhile: this try is out of date.
                if (closed || now.revision != base.revision || now.pricingRevision != base.pricingRevision) return@launch
                // On success the whole trial state commits, with its bumped revisions and
                // manual-selection fields. On failure the current state stays, gains only the
                // trial's message, and the trial's status is returned for the flow.
                if (priced.pricingStatus == CheckoutPricingStatus.READY) null.also { commit(priced) }
                else priced.pricingStatus.also { publish(now.copy(pricingError = priced.pricingError)) }
            }
            // Only failed tries reach the warning log and the failure flow.
            failed?.let {
                PromotionLog.w("手动选择活动试算失败 ids=$activityIds, status=$it, error=${priced.pricingError}", "CheckoutSession")
                _pricingFailures.emit(it)
            }
        }
    }

    /** Stops pricing; later results and calls change nothing. */
    fun close() {
        // The flag flips under the lock, so two close calls can't both cancel the scope and
        // report.
        synchronized(this) {
            if (closed) return
            closed = true
        }
        // Cancelling happens outside the lock. Any round that still reaches its commit block sees
        // closed and drops its result.
        scope.cancel()
        onSessionClosed()
    }

    /**
     * Every input change passes through here. The changed state is published at once, then priced
     * now or, during payment, once payment ends. Example: with payment active, updateMember moves
     * revision 3 to 4 and sets pricingHeld; setPaymentActive(false) then starts the round.
     */
    private fun reprice(change: (CheckoutSessionState) -> CheckoutSessionState) = synchronized(this) {
        if (closed) return@synchronized
        publish(change(_state.value))
        if (paymentActive) pricingHeld = true else startPricing()
    }

    /** Starts a pricing round of the current state; callers hold the lock. */
    private fun startPricing() {
        // Each round takes the next pricingRevision and the current promotion cache. It is
        // published as CALCULATING, or EMPTY when there are no lines, before pricing starts.
        val current = _state.value
        val round = current.copy(
            pricingRevision = current.pricingRevision + 1,
            pricingStatus = if (current.lines.isEmpty()) CheckoutPricingStatus.EMPTY else CheckoutPricingStatus.CALCULATING,
            pricingError = null,
            promotionActivities = PromotionCache.promotionActivity,
        )
        publish(round)
        // An empty cart has nothing to price, so the EMPTY state just published is this round's
        // final state.
        if (round.lines.isEmpty()) return
        scope.launch {
            val priced = price(round)
            synchronized(this@CheckoutSession) {
                val now = _state.value
                // Example: the round for revisions 3/8 is running when updateMember moves the
                // state to 4/9. Its result no longer matches and is dropped, and the 4/9 round
                // commits instead.
                if (closed || now.revision != round.revision || now.pricingRevision != round.pricingRevision) {
                    PromotionLog.d("丢弃过期算价结果 revision=${round.revision}/${round.pricingRevision}", "CheckoutSession")
                } else {
                    commit(priced)
                }
            }
        }
    }

    /**
     * Prices [round]: a success becomes the quote and the priced products, READY, and its payment
     * draft (a blocked draft leaves none and its message as the pricing error); a failure gives its
     * status and message.
     */
    private suspend fun price(round: CheckoutSessionState): CheckoutSessionState = try {
        // The calculator and the assembler run outside the lock on the background dispatcher.
        // Their results become state only through the revision check in the caller.
        when (val result = PromotionCalculator.calculate(round)) {
            is PricingResult.Invalid -> round.copy(pricingStatus = CheckoutPricingStatus.INVALID, pricingError = result.message)
            is PricingResult.Unavailable -> round.copy(pricingStatus = CheckoutPricingStatus.UNAVAILABLE, pricingError = result.message)
            is PricingResult.Success -> {
                // Each raw product whose sourceLineId has a line price takes that price's payable
                // amount as its totalPrice, written with toPlainString so it never shows in
                // exponent form; other products keep their own. The quote's payable amount is the
                // result's subtotal, with no local discounts.
                val ready = round.copy(
                    pricingStatus = CheckoutPricingStatus.READY,
                    quote = CheckoutQuote(
                        round.revision,
                        round.pricingRevision,
                        result.linePrices,
                        result.giftPrices,
                        result.subtotal,
                        emptyList(),
                        result.calculationVersion,
                    ),
                    finalProducts = round.rawProducts.map { product ->
                        result.linePrices[product.sourceLineId]
                            ?.let { product.copy(totalPrice = it.payableAmount.toBigDecimalWithScale().toPlainString()) }
                            ?: product
                    },
                    hitActivities = result.hitRules,
                )
                // A Blocked draft leaves the status READY but with no draft, so payment receives
                // no snapshot while the quote still shows.
                when (val draft = OrderAssembler.assemble(ready)) {
                    is PaymentSnapshotResult.Ready -> ready.copy(orderDraft = draft.snapshot)
                    is PaymentSnapshotResult.Blocked -> ready.copy(orderDraft = null, pricingError = draft.message)
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate. Otherwise the catch-all below would turn a cancelled round
        // into an ERROR result and let the coroutine carry on.
        throw e
    } catch (e: Exception) {
        PromotionLog.e("算价失败 orderNo=${round.orderNo}", e, "CheckoutSession")
        // Any other exception becomes an ERROR state carrying its message. That state still
        // commits only through the revision check.
        round.copy(pricingStatus = CheckoutPricingStatus.ERROR, pricingError = e.message)
    }

    /**
     * Called with the lock held. The state is published first, then a present draft goes to the
     * payment callback, so the callback always sees the state its draft came from.
     */
    private fun commit(priced: CheckoutSessionState) {
        publish(priced)
        priced.orderDraft?.let(paymentSnapshotCallback)
    }

    /**
     * The state write and onSessionUpdated run on whichever thread holds the lock: the caller's
     * thread for input changes, a Default-dispatcher worker for results.
     */
    private fun publish(state: CheckoutSessionState) {
        _state.value = state
        onSessionUpdated()
    }

    /**
     * Maps a cart product to a line. The quantity is the product's amount, a missing or
     * non-numeric member price becomes null, and isSingleBargain marks a manual price.
     */
    private fun toLine(product: MultipleQueryProduct) = CheckoutLine(
        sourceLineId = product.sourceLineId,
        productSaleNo = product.productSaleNo,
        detailId = product.detailId,
        productId = product.id,
        name = product.name,
        shortName = product.shortName,
        productType = product.productType,
        packageType = product.packageType,
        specType = product.specType,
        weightWay = product.weightWay,
        isTimePrice = product.isTimePrice,
        barCode = product.barCode,
        productImgUrl = product.productImgUrl,
        subNo = product.subNo,
        unitId = product.unitId,
        unitName = product.unitName,
        specId = product.specId,
        specName = product.specName,
        categoryId = product.categoryId,
        categoryName = product.categoryName,
        brandId = product.brandId,
        brandName = product.brandName,
        quantity = product.amount,
        originalUnitPrice = product.originalPrice.toBigDecimalWithScale(),
        finalUnitPrice = product.price.toBigDecimalWithScale(),
        memberUnitPrice = product.memberPrice?.toBigDecimalOrNull(),
        subtotal = product.totalPrice.toBigDecimalWithScale(),
        hasManualPrice = product.isSingleBargain,
    )

    /**
     * The notice counter lives in the companion, so it is shared by every session in the process.
     * It starts at 0, so the first notice id is 1.
     */
    private companion object {
        val noticeIds = AtomicLong()
    }
}
