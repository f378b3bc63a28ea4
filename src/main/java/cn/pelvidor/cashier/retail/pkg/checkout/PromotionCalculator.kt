/*
 * Prices a checkout snapshot through the promotion engine and turns the answer into per-line and
 * gift prices. calculate validates the snapshot, returns early when no line needs the engine or
 * the engine is not ready, builds a PromotionRequest with buildRequest, sends it, and passes
 * snapshot, request and response to reconcile. reconcile checks every returned cart and gift row
 * against what was sent and returns PricingResult.Invalid on the first mismatch; otherwise it
 * folds the rows into prices keyed by sourceLineId. Lines with a manual price or a non-positive
 * quantity never go to the engine and are priced from their own subtotal by manualPrice.
 * calculateCandidates reuses buildRequest with a single activity to find which raw products that
 * activity can hit.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.db.entity.MultipleQueryProduct
import cn.pelvidor.cashier.retail.pkg.engine.PromotionManager
import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.cashier.retail.pkg.entity.ActivityInfoReq
import cn.pelvidor.cashier.retail.pkg.entity.ActivityRecordReq
import cn.pelvidor.cashier.retail.pkg.entity.CartItemReq
import cn.pelvidor.cashier.retail.pkg.entity.CartItemRes
import cn.pelvidor.cashier.retail.pkg.entity.EnvInfo
import cn.pelvidor.cashier.retail.pkg.entity.GiftItemReq
import cn.pelvidor.cashier.retail.pkg.entity.PromotionRequest
import cn.pelvidor.cashier.retail.pkg.entity.PromotionResponse
import cn.pelvidor.cashier.retail.pkg.entity.RuleDetailRes
import cn.pelvidor.cashier.retail.pkg.entity.UserInfo
import cn.pelvidor.cashier.retail.pkg.entity.getUniqueHitRules
import cn.pelvidor.cashier.retail.pkg.mmkv.PromotionCache
import cn.pelvidor.cashier.retail.pkg.mmkv.XCache
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.UserUseCount
import cn.pelvidor.lib.base.log.PromotionLog
import cn.pelvidor.lib.common.extension.str
import cn.pelvidor.lib.common.extension.toGsonString
import cn.pelvidor.lib.common.utils.GsonHelper
import cn.pelvidor.lib.common.utils.IdWorkerUtils
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

/**
 * 将稳定 Checkout 快照映射为 JS 算价请求，并把返回结果映射回快照行索引。
 */
object PromotionCalculator {

    suspend fun calculate(snapshot: CheckoutSessionState): PricingResult {
        // Every later map is keyed by sourceLineId, so a blank or duplicate id rejects the whole
        // snapshot before anything is sent. Otherwise a later line would overwrite an earlier one.
        // Example: two lines both with id A give a set of size 1 against a list of size 2, so
        // Invalid is returned.
        if (snapshot.lines.any {
                it.sourceLineId.isBlank() ||
                    it.productSaleNo.isBlank() ||
                    it.quantity < BigDecimal.ZERO ||
                    it.originalUnitPrice < BigDecimal.ZERO ||
                    it.subtotal < BigDecimal.ZERO
            } || snapshot.lines.map { it.sourceLineId }.toSet().size != snapshot.lines.size
        ) {
            return PricingResult.Invalid("购物车商品行标识或金额非法")
        }

        // This eligibility filter is repeated in buildRequest and reconcile. All three must stay
        // identical, or reconcile's cart item count check fails.
        val eligible = snapshot.lines.filter { !it.hasManualPrice && it.quantity > BigDecimal.ZERO }
        // With nothing to send, each line keeps its own subtotal and no engine call is made, so
        // this path works even before the engine is initialized. Example: a manual line at 8.00
        // plus a zero-quantity line at 0 give a total of 8.00 and zero discount.
        if (eligible.isEmpty()) {
            val totals = snapshot.lines.associate { it.sourceLineId to it.subtotal }
            val manualPrices = snapshot.lines.associate { it.sourceLineId to manualPrice(it) }
            return PricingResult.Success(
                totals.values.fold(BigDecimal.ZERO, BigDecimal::add),
                totals,
                BigDecimal.ZERO,
                manualPrices,
                emptyList(),
                BigDecimal.ZERO,
                null
            )
        }
        // Readiness is checked only after the shortcut above, so carts that are entirely manual
        // never report Unavailable.
        if (!PromotionManager.isInitialized()) {
            return PricingResult.Unavailable("促销引擎尚未就绪")
        }

        PromotionLog.d("--- 1. 组装Js入参 ---", "PromotionCalculator")
        val request = buildRequest(
            snapshot = snapshot,
            activities = PromotionCache.promotionActivity
        )
        PromotionLog.d("Request: ${request.toGsonString()}", "PromotionCalculator")
        PromotionLog.d("--- 2. 发起 JS 算价请求 ---", "PromotionCalculator")
        // The timing covers only the engine call and is used for the log line alone.
        val startTime = System.currentTimeMillis()
        val response = PromotionManager.calculate(request)
        val timeCost = System.currentTimeMillis() - startTime
        PromotionLog.d("--- 3. Js计算完成，耗时: ${timeCost}ms ---", "PromotionCalculator")
        PromotionLog.d("Response: ${response.toGsonString()}", "PromotionCalculator")
        // reconcile receives the exact request object that was sent, so it can compare item
        // counts, calVersion and gift rows against it.
        return reconcile(snapshot, request, response)
    }

    internal fun buildRequest(
        snapshot: CheckoutSessionState,
        activities: List<ActivityBean>
    ): PromotionRequest {
        // A logout trial prices the cart as a guest by dropping the member. A discount trial sets
        // listOpenMemberPayType on a copy, so the snapshot's member is left unchanged.
        var member = if (snapshot.memberLogoutTrial) null else snapshot.member
        if (member != null && snapshot.memberDiscountOnTrial) member = member.copy(listOpenMemberPayType = true)
        val eligible = snapshot.lines.filter { !it.hasManualPrice && it.quantity > BigDecimal.ZERO }
        // One Date supplies both currentTime (epoch milliseconds) and the holiday check, so the
        // two values cannot fall on different days.
        val now = Date()
        // Blank brand, category and spec ids are sent as null, and amounts are converted to
        // Double. originalTotalAmount is unit price times quantity taken before conversion, e.g.
        // 3.50 × 2 = 7.00. Activities go out with a null id replaced by an empty string and with
        // zero salesNum and discountFee.
        return PromotionRequest(
            envInfo = EnvInfo(
                currentTime = now.time.toString(),
                isHoliday = isPublicHoliday(now),
            ),
            userInfo = member?.let {
                UserInfo(
                    "1",
                    memberLevel = it.level.toString(),
                    isOpenMemberDiscount = if (it.isOpenMemberDiscount) "1" else "0",
                    activityRecord = memberActivityRecords(it)
                )
            },
            cartItems = eligible.map { line ->
                CartItemReq(
                    brandId = line.brandId?.takeIf { id -> id.isNotBlank() },
                    categoryId = line.categoryId?.takeIf { id -> id.isNotBlank() },
                    cartNo = "",
                    productSaleNo = line.productSaleNo,
                    sourceLineId = line.sourceLineId,
                    productId = line.productId,
                    specId = line.specId?.takeIf { id -> id.isNotBlank() },
                    productType = listOf(jsProductType(line)),
                    originAmount = line.originalUnitPrice.toDouble(),
                    priceAac = line.memberUnitPrice?.toDouble(),
                    salesNum = line.quantity.toDouble(),
                    originalTotalAmount = (line.originalUnitPrice * line.quantity).toDouble()
                )
            },
            giftItems = snapshot.giftSelections.map { selection ->
                val line = selection.line
                // Gift rows carry the cart row fields plus the rule index chosen on the device.
                // reconcile later matches returned gifts back to these by productSaleNo, productId
                // and specId.
                GiftItemReq(
                    brandId = line.brandId?.takeIf { id -> id.isNotBlank() },
                    categoryId = line.categoryId?.takeIf { id -> id.isNotBlank() },
                    cartNo = "",
                    productSaleNo = line.productSaleNo,
                    sourceLineId = line.sourceLineId,
                    productId = line.productId,
                    specId = line.specId?.takeIf { id -> id.isNotBlank() },
                    productType = listOf(jsProductType(line)),
                    originAmount = line.originalUnitPrice.toDouble(),
                    salesNum = line.quantity.toDouble(),
                    originalTotalAmount = (line.originalUnitPrice * line.quantity).toDouble(),
                    priceAac = line.memberUnitPrice?.toDouble(),
                    giftProductRuleIndex = selection.giftProductRuleIndex
                )
            },
            activities = activities.map { activity ->
                ActivityInfoReq(
                    activityId = activity.activityId ?: "",
                    activity = activity,
                    salesNum = 0,
                    discountFee = 0.0
                )
            },
            manualSelect = snapshot.manualSelectionActive,
            calType = 7,
            manualSelectActivityIds = snapshot.manualSelectActivityIds
        )
    }

    /**
     * Returns 1 when today's yyyy-MM-dd text falls inside any cached range, inclusive at both
     * ends, and 0 otherwise. Ranges with a blank start or end are skipped. The comparison is on
     * strings, so it orders by date only when startTime and endTime use the same zero-padded
     * format.
     */
    private fun isPublicHoliday(date: Date): Int {
        val today = date.str("yyyy-MM-dd")
        return if (XCache.holidayTimeRanges.any { range ->
                val start = range.startTime
                val end = range.endTime
                !start.isNullOrBlank() &&
                    !end.isNullOrBlank() &&
                    today >= start &&
                    today <= end
            }
        ) 1 else 0
    }

    /**
     * Returns an empty list when the id is blank, when no raw product qualifies, or when the
     * activity is not in the cache.
     */
    internal suspend fun calculateCandidates(
        snapshot: CheckoutSessionState,
        activityId: String
    ): List<MultipleQueryProduct> {
        if (activityId.isBlank()) return emptyList()
        // Gifts, single-bargain items and products with a non-positive amount can never be
        // candidates.
        val eligible = snapshot.rawProducts.filter { !it.isGift && !it.isSingleBargain && it.amount > BigDecimal.ZERO }
        if (eligible.isEmpty()) return emptyList()
        val activity = PromotionCache.promotionActivity.filter { it.activityId == activityId }
        if (activity.isEmpty()) return emptyList()
        // Gift selections, manual selection and both member trials are cleared, and only the one
        // matching activity is passed. The engine therefore judges this activity alone against
        // plain cart lines.
        val request = buildRequest(
            snapshot.copy(
                giftSelections = emptyList(),
                manualSelectionActive = false,
                memberLogoutTrial = false,
                memberDiscountOnTrial = false
            ),
            activities = activity
        )
        val response = PromotionManager.calculateCandidate(request)
        // Only the first activity entry with this id is read; if it is missing, the hit list is
        // empty.
        val activityRate = response.activityArrats.firstOrNull { it.activityId == activityId }
        val hitSourceIds = activityRate?.rawCandidates.orEmpty()
        // A product is a hit if any candidate matches its sourceLineId, its productSaleNo, or its
        // productId plus specId (a null spec counts as empty). Deduplicating by id and spec makes
        // a product that sits on several rows appear once.
        return eligible.filter { product ->
            hitSourceIds.any { hit ->
                hit.sourceLineId == product.sourceLineId ||
                    hit.productSaleNo == product.productSaleNo ||
                    (hit.productId == product.id && (hit.specId ?: "") == product.specId)
            }
        }.distinctBy { it.id to it.specId }
    }

    /**
     * Usage counts are stored on the member as JSON text. Missing or blank text gives no records.
     * A parse failure is logged and also yields an empty list, so pricing continues instead of
     * failing.
     */
    private fun memberActivityRecords(member: MemberInfo): List<ActivityRecordReq> {
        val raw = member.activityRecord?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching {
            val counts = GsonHelper.fromJson<List<UserUseCount>>(raw, object : TypeToken<List<UserUseCount>>() {}.type)
            // A null activityId becomes an empty string in the record.
            counts.orEmpty().map {
                ActivityRecordReq(
                    activityId = it.activityId.orEmpty(),
                    todayNum = it.todayNum,
                    weekNum = it.weekNum,
                    monthNum = it.monthNum,
                    total = it.total
                )
            }
        }.onFailure {
            PromotionLog.e("会员活动使用记录转换失败", it, "PromotionCalculator")
        }.getOrDefault(emptyList())
    }

    internal fun reconcile(
        snapshot: CheckoutSessionState,
        request: PromotionRequest,
        response: PromotionResponse
    ): PricingResult {
        val eligible = snapshot.lines.filter { !it.hasManualPrice && it.quantity > BigDecimal.ZERO }
        // Both the number of cart items sent and calVersion must match the request. This rejects a
        // response computed for a different request or a different set of lines.
        if (request.cartItems.size != eligible.size || response.calVersion != request.calVersion) {
            return PricingResult.Invalid("促销结果版本与本次请求不一致")
        }
        val lineBySource = eligible.associateBy { it.sourceLineId }
        val linesByProductNo = eligible.groupBy { it.productSaleNo }
        // Blank gift sourceLineIds are dropped, so those gifts can only be recognised by
        // productSaleNo in isGiftDerivedRow.
        val giftSourceLineIds = request.giftItems.orEmpty().mapNotNull {
            it.sourceLineId?.takeIf { sourceLineId -> sourceLineId.isNotBlank() }
        }.toSet()
        val giftProductNos = request.giftItems.orEmpty().map { it.productSaleNo }.toSet()
        val cartRowsBySource = linkedMapOf<String, MutableList<CheckoutLineRow>>()
        val quantityBySource = linkedMapOf<String, BigDecimal>()
        // The engine may split one request line into several rows. Each kept row is validated and
        // appended under its source line, and quantities are summed per line so the total can be
        // checked after the loop.
        for (item in response.cartItems) {
            // Rows belonging to a selected gift are skipped because gifts are priced from
            // response.giftItems below.
            if (item.isGiftDerivedRow(giftSourceLineIds, giftProductNos)) {
                PromotionLog.w(
                    "促销结果含赠品拆分行，已忽略 sourceLineId=${item.sourceLineId}, productSaleNo=${item.productSaleNo}, salesNum=${item.salesNum}",
                    tag = "PromotionCalculator"
                )
                continue
            }
            // Resolution tries sourceLineId first, then a productSaleNo shared by exactly one
            // line, then a unique productId plus spec. A row that matches nothing, or matches
            // ambiguously, rejects the whole result.
            val line = item.resolveLine(eligible, lineBySource, linesByProductNo)
                ?: return PricingResult.Invalid("促销结果存在无法对应的商品行")
            // This mismatch needs both a differing non-blank sourceLineId and a differing
            // productSaleNo; agreement on either one passes.
            if ((!item.sourceLineId.isNullOrBlank() && item.sourceLineId != line.sourceLineId) &&
                item.productSaleNo != line.productSaleNo
            ) {
                return PricingResult.Invalid("促销结果商品身份与请求不一致")
            }
            // Product and spec identity must match exactly, with a null spec compared as an empty
            // string.
            if (item.productId != line.productId || (item.specId ?: "") != line.specId) {
                return PricingResult.Invalid("促销结果商品身份与请求不一致")
            }
            // The subtotal is computed and range-checked before any other amount is derived from
            // this row.
            val subtotal = checkedSubtotal(item.originAmount, item.salesNum, item.discount)
                ?: return PricingResult.Invalid("促销结果商品金额或数量非法")
            // The unit price may drift by at most 0.01 from the request. Example: 9.99 against
            // 10.00 passes, 9.98 fails.
            if (item.originAmount.toBigDecimal().subtract(line.originalUnitPrice).abs() > BigDecimal("0.01")) {
                return PricingResult.Invalid("促销结果商品原价与请求不一致")
            }
            // The original amount and the discount are rounded HALF_UP to 2 places independently,
            // so the payable amount comes from checkedSubtotal, not from their difference.
            val originalAmount = item.originAmount.toBigDecimal().multiply(item.salesNum.toBigDecimal())
                .setScale(2, RoundingMode.HALF_UP)
            val discount = item.discount.toBigDecimal().setScale(2, RoundingMode.HALF_UP)
            // The per-rule breakdown must add up to this row's rounded discount.
            val promotions = checkedDetails(item.ruleDetail, discount)
                ?: return PricingResult.Invalid("促销结果商品优惠明细与优惠金额不一致")
            // rowId temporarily holds the engine's productSaleNo; allocateLineRows replaces it
            // later.
            cartRowsBySource.getOrPut(line.sourceLineId) { mutableListOf() }.add(
                CheckoutLineRow(
                    rowId = item.productSaleNo,
                    cartNo = item.cartNo,
                    quantity = item.salesNum.toBigDecimal(),
                    originalAmount = originalAmount,
                    promotionDiscount = discount,
                    payableAmount = subtotal,
                    promotions = promotions
                )
            )
            quantityBySource[line.sourceLineId] =
                (quantityBySource[line.sourceLineId] ?: BigDecimal.ZERO).add(item.salesNum.toBigDecimal())
        }
        // Quantities are compared with compareTo, so 3 and 3.00 count as equal despite different
        // scales. A line with no kept rows has a null sum and is rejected, as is a split that
        // loses units. Example: quantity 3 split into rows of 1 and 2 passes.
        if (eligible.any { quantityBySource[it.sourceLineId]?.compareTo(it.quantity) != 0 }) {
            return PricingResult.Invalid("促销结果缺少商品行或拆行数量不守恒")
        }
        // Order-level discounts are not spread onto lines here, so any non-zero one rejects the
        // result rather than being dropped silently.
        if (response.orderDiscount.any { it.discountFee != 0.0 }) {
            return PricingResult.Invalid("促销结果含尚未映射的整单优惠")
        }
        // The set is shared across all lines, so row ids stay unique across the whole cart, not
        // just within one line.
        val usedRowIds = linkedSetOf<String>()
        val lineAllocations = linkedMapOf<String, CheckoutLinePrice>()
        // Lines are visited in snapshot order, so lineAllocations keeps that order for
        // engine-priced lines.
        for (line in eligible) {
            val rows = cartRowsBySource[line.sourceLineId].orEmpty()
            val allocatedRows = allocateLineRows(line, rows, usedRowIds)
            lineAllocations[line.sourceLineId] = toLinePrice(line, allocatedRows)
        }

        val giftAllocations = mutableListOf<CheckoutGiftPrice>()
        val giftSelectionByLine = snapshot.giftSelections.associateBy { it.line.sourceLineId }
        for (item in response.giftItems) {
            // Exactly one requested gift must match the returned one. Zero matches or several
            // matches both reject the result.
            val requested = request.giftItems.orEmpty().singleOrNull {
                it.productSaleNo == item.productSaleNo &&
                    it.productId == item.productId &&
                    (it.specId ?: "") == (item.specId ?: "")
            } ?: return PricingResult.Invalid("促销结果包含未选择的赠品")
            // A returned gift may carry fewer units than requested but never more, and never zero.
            if (item.salesNum <= 0 || item.salesNum > requested.salesNum) {
                return PricingResult.Invalid("促销结果赠品身份或数量不一致")
            }
            val subtotal = checkedSubtotal(item.originAmount, item.salesNum.toDouble(), item.discount)
                ?: return PricingResult.Invalid("促销结果赠品金额非法")
            if (item.originAmount.toBigDecimal().subtract(requested.originAmount.toBigDecimal()).abs() > BigDecimal("0.01")) {
                return PricingResult.Invalid("促销结果赠品原价与请求不一致")
            }
            val originalAmount = item.originAmount.toBigDecimal().multiply(item.salesNum.toBigDecimal())
                .setScale(2, RoundingMode.HALF_UP)
            val discount = item.discount.toBigDecimal().setScale(2, RoundingMode.HALF_UP)
            val promotions = checkedDetails(item.ruleDetail, discount)
                ?: return PricingResult.Invalid("促销结果赠品优惠明细与优惠金额不一致")
            // The device's selection is found by sourceLineId when present, otherwise by a
            // productSaleNo held by exactly one selection.
            val selected = item.sourceLineId?.takeIf { it.isNotBlank() }?.let { giftSelectionByLine[it] }
                ?: giftSelectionByLine.values.filter { it.line.productSaleNo == item.productSaleNo }.singleOrNull()
                ?: return PricingResult.Invalid("促销结果赠品无法对应端侧选择")
            // The engine must have used the same rule index the device chose for this gift.
            if (selected.giftProductRuleIndex != requested.giftProductRuleIndex ||
                selected.line.productSaleNo != item.productSaleNo
            ) {
                return PricingResult.Invalid("促销结果赠品规则与端侧选择不一致")
            }
            giftAllocations.add(
                CheckoutGiftPrice(
                    productSaleNo = selected.line.productSaleNo,
                    cartNo = item.cartNo,
                    productId = item.productId,
                    specId = item.specId ?: "",
                    quantity = item.salesNum.toBigDecimal(),
                    originalAmount = originalAmount,
                    promotionDiscount = discount,
                    payableAmount = subtotal,
                    promotions = promotions
                )
            )
        }

        // Manual and non-positive lines are added after the engine lines, taking the same
        // manualPrice path as the early return in calculate.
        for (line in snapshot.lines.filter { it.hasManualPrice || it.quantity <= BigDecimal.ZERO }) {
            lineAllocations[line.sourceLineId] = manualPrice(line)
        }
        val payableBySource = lineAllocations.mapValues { it.value.payableAmount }
        // Gift payable amounts are the starting value of the subtotal fold below.
        val giftTotal = giftAllocations.fold(BigDecimal.ZERO) { sum, gift -> sum + gift.payableAmount }
        // 小计包含赠品应付金额
        val subtotal = payableBySource.values.fold(giftTotal) { sum, amount -> sum + amount }
        // The total discount adds gift discounts to line discounts; manual adjustments are kept
        // separately in each line price and are not included.
        val promotionDiscount = lineAllocations.values.fold(BigDecimal.ZERO) { sum, line -> sum + line.promotionDiscount } +
            giftAllocations.fold(BigDecimal.ZERO) { sum, gift -> sum + gift.promotionDiscount }
        // The last value is the engine's maxDiscount minus the gift discounts, rounded to 2
        // places. Example: 12.5 − 2.00 = 10.50.
        return PricingResult.Success(
            subtotal,
            payableBySource,
            giftTotal,
            lineAllocations.toMap(),
            giftAllocations.toList(),
            promotionDiscount,
            response.calVersion,
            response.activityArrats,
            getUniqueHitRules(response.cartItems),
            response.maxDiscount.toBigDecimal()
                .subtract(giftAllocations.fold(BigDecimal.ZERO) { sum, gift -> sum + gift.promotionDiscount })
                .setScale(2, RoundingMode.HALF_UP)
        )
    }

    /**
     * Each fallback is used only when the step before it gives no answer, and singleOrNull turns
     * an ambiguous match into null.
     */
    private fun CartItemRes.resolveLine(
        eligible: List<CheckoutLine>,
        bySource: Map<String, CheckoutLine>,
        byProductNo: Map<String, List<CheckoutLine>>
    ): CheckoutLine? {
        return sourceLineId?.takeIf { it.isNotBlank() }?.let { bySource[it] }
            ?: byProductNo[productSaleNo]?.singleOrNull()
            ?: eligible.filter { it.productId == productId && it.specId == (specId ?: "") }.singleOrNull()
    }

    /**
     * A row with a blank sourceLineId is judged by productSaleNo alone. Such a row is skipped
     * whenever any gift shares its productSaleNo.
     */
    private fun CartItemRes.isGiftDerivedRow(
        giftSourceLineIds: Set<String>,
        giftProductNos: Set<String>
    ): Boolean = if (!sourceLineId.isNullOrBlank()) {
        giftSourceLineIds.contains(sourceLineId)
    } else {
        giftProductNos.contains(productSaleNo)
    }

    /**
     * Returns null for non-finite input, a negative price or discount, a non-positive quantity, or
     * a discount larger than the gross amount. Double.toBigDecimal goes through the decimal
     * string, so 0.1 stays exactly 0.1. Example: 4.5 × 2 − 1.25 = 7.75.
     */
    private fun checkedSubtotal(origin: Double, quantity: Double, discount: Double): BigDecimal? {
        if (!origin.isFinite() || !quantity.isFinite() || !discount.isFinite() ||
            origin < 0.0 || quantity <= 0.0 || discount < 0.0
        ) return null
        return (origin.toBigDecimal() * quantity.toBigDecimal() - discount.toBigDecimal())
            .takeIf { it.signum() >= 0 }
            ?.setScale(2, RoundingMode.HALF_UP)
    }

    /**
     * A non-finite or negative fee returns null from the whole function, because map is inline and
     * allows a non-local return. With no rules the sum is 0, so the result is valid only when the
     * discount is at most 0.01.
     */
    private fun checkedDetails(rules: List<RuleDetailRes>?, discount: BigDecimal): List<CheckoutPromotionDetail>? {
        val details = rules.orEmpty().map {
            if (!it.discountFee.isFinite() || it.discountFee < 0.0) return null
            CheckoutPromotionDetail(
                activityId = it.activityId,
                activityType = it.activityType,
                activityName = it.activityName,
                amount = it.discountFee.toBigDecimal().setScale(2, RoundingMode.HALF_UP),
                ruleTagType = it.ruleTagType,
                labelText = it.labelText
            )
        }
        val sum = details.fold(BigDecimal.ZERO) { acc, detail -> acc + detail.amount }
        return details.takeIf { sum.subtract(discount).abs() <= BigDecimal("0.01") }
    }

    /**
     * The adjustment is the original amount minus the kept subtotal and is negative when the price
     * was raised. Example: 3 × 5.00 = 15.00 against a subtotal of 12.00 gives 3.00.
     */
    private fun manualPrice(line: CheckoutLine): CheckoutLinePrice {
        val original = line.originalUnitPrice.multiply(line.quantity).setScale(2, RoundingMode.HALF_UP)
        return CheckoutLinePrice(
            sourceLineId = line.sourceLineId,
            originalAmount = original,
            manualPriceAdjustment = original.subtract(line.subtotal),
            promotionDiscount = BigDecimal.ZERO,
            payableAmount = line.subtotal,
            promotions = emptyList()
        )
    }

    /**
     * The first row keeps the line's productSaleNo when it is not already taken; every other row
     * gets a freshly generated id. Example: a line split in two gets its productSaleNo and then
     * one new id.
     */
    private fun allocateLineRows(
        line: CheckoutLine,
        rows: List<CheckoutLineRow>,
        usedRowIds: MutableSet<String>
    ): List<CheckoutLineRow> {
        return rows.mapIndexed { index, row ->
            val rowId = if (
                index == 0 &&
                line.productSaleNo.isNotBlank() &&
                usedRowIds.add(line.productSaleNo)
            ) {
                line.productSaleNo
            } else {
                generateUniqueRowId(usedRowIds)
            }
            row.copy(rowId = rowId)
        }
    }

    /**
     * Ids are regenerated until one is not yet in the shared set, and adding it reserves it for
     * later rows.
     */
    private fun generateUniqueRowId(usedRowIds: MutableSet<String>): String {
        var rowId = IdWorkerUtils.generateProductSaleNo()
        while (!usedRowIds.add(rowId)) {
            rowId = IdWorkerUtils.generateProductSaleNo()
        }
        return rowId
    }

    /**
     * Totals are sums over the rows, and cartNo comes from the first row. Eligible lines always
     * have at least one row here because the quantity check in reconcile rejects a line with none.
     */
    private fun toLinePrice(line: CheckoutLine, rows: List<CheckoutLineRow>): CheckoutLinePrice {
        return CheckoutLinePrice(
            sourceLineId = line.sourceLineId,
            cartNo = rows.firstOrNull()?.cartNo.orEmpty(),
            originalAmount = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.originalAmount },
            manualPriceAdjustment = BigDecimal.ZERO,
            promotionDiscount = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.promotionDiscount },
            payableAmount = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.payableAmount },
            promotions = rows.flatMap { row -> row.promotions },
            rows = rows
        )
    }

    /**
     * The time-price check runs first and overrides productType. Product type "1" is mapped to WT
     * only when weightWay is "1" or "2"; otherwise it falls through to OTHER.
     */
    private fun jsProductType(line: CheckoutLine): String = when {
        line.isTimePrice -> "CP"
        line.productType == "1" && line.weightWay in setOf("1", "2") -> "WT"
        line.productType == "2" -> "ZH"
        line.productType == "0" -> "RM"
        else -> "OTHER"
    }
}
