/*
 * Turns a checkout session's pricing quote into a payment snapshot, or into a Blocked result
 * carrying a user-facing message. assemble first checks that the quote is current and matches the
 * order's lines and gift selections. It then splits the payable amount across product and gift
 * rows with allocate, and puts each gift right after the main row it belongs to. Finally it builds
 * the discount entries and the order header JSON. Several total checks must agree to the cent
 * before it returns Ready.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.db.entity.XOrder
import cn.pelvidor.cashier.retail.pkg.state.ActivityType
import cn.pelvidor.lib.base.log.PromotionLog
import cn.pelvidor.lib.common.extension.toBigDecimalWithScale
import cn.pelvidor.lib.common.utils.IdWorkerUtils
import com.google.gson.Gson
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 根据结算会话与算价结果组装支付快照（商品明细、优惠明细与订单头）。
 */
object OrderAssembler {
  // 根据算价与会话状态生成支付快照；任一校验不通过时返回 Blocked 阻断支付
  fun assemble(state: CheckoutSessionState): PaymentSnapshotResult {
    val orderNo = state.orderNo
    // A missing quote is blocked with a message that depends on the status, and a quote whose
    // revision or pricingRevision is stale is also blocked, so a snapshot is built only from a
    // quote priced against the session's current revision.
    val quote = state.quote ?: return PaymentSnapshotResult.Blocked(pricingMessage(state.pricingStatus, state.pricingError))
    if (state.pricingStatus != CheckoutPricingStatus.READY || quote.revision != state.revision || quote.pricingRevision != state.pricingRevision) {
      return PaymentSnapshotResult.Blocked("优惠正在重新计算，请稍后重试")
    }
    if (orderNo != state.orderNo) {
      return PaymentSnapshotResult.Blocked("当前订单与结算会话不一致，请返回收银台重试")
    }
    // 只保留大于 0 的手动改价调整额，按来源行 ID 索引。
    val manualAdjustments = state.lines.mapNotNull { line ->
      quote.linePrices[line.sourceLineId].let { price ->
        val adjustment = price?.manualPriceAdjustment?.toBigDecimalWithScale() ?: return@let null
        if (adjustment.signum() > 0) line.sourceLineId to adjustment else null
      }
    }.toMap()
    val expandedRows = state.lines.flatMap { line ->
      val quoteLine = quote.linePrices[line.sourceLineId] ?: return@flatMap emptyList()
      val adjustment = manualAdjustments[line.sourceLineId]
      // A quote line with no split rows is treated as one row built from the line itself, so every
      // priced line yields at least one expanded row.
      quoteLine.rows.ifEmpty { listOf(quoteLine.toSingleRow(line)) }.mapIndexed { index, row ->
        ExpandedOrderRow(
          line = line,
          row = row,
          detailId = if (index == 0) line.detailId else IdWorkerUtils.nextIdSafe(),
          salesAmount = if (adjustment != null) row.payableAmount.toBigDecimalWithScale().add(adjustment) else if (line.hasManualPrice) row.payableAmount.toBigDecimalWithScale() else line.originalUnitPrice.multiply(row.quantity).toBigDecimalWithScale(),
        )
      }
    }
    val expectedSales = expandedRows.sumOf { it.salesAmount }.toPlainString()
    // 算价明细必须覆盖且仅覆盖订单中的全部商品行。
    if (expandedRows.isEmpty() || quote.linePrices.keys != state.lines.map { it.sourceLineId }.toSet()) {
      return PaymentSnapshotResult.Blocked("算价商品与订单明细不一致，请返回收银台重试")
    }
    val giftSelections = state.giftSelections.associateBy { it.line.productSaleNo }
    // A size mismatch means two selections share a productSaleNo (associateBy keeps only the last
    // one), and the set comparison requires each gift price to match exactly one selection.
    if (giftSelections.size != state.giftSelections.size || quote.giftPrices.map { it.productSaleNo }.toSet() != giftSelections.keys ||
      quote.giftPrices.any { price ->
        // 每个赠品算价须与端侧所选赠品的销售编号、商品、规格和数量逐项一致。
        val selected = giftSelections[price.productSaleNo]
        selected == null || selected.line.productSaleNo != price.productSaleNo || selected.line.productId != price.productId ||
          selected.line.specId != price.specId || selected.line.quantity.compareTo(price.quantity) != 0
      }
    ) {
      return PaymentSnapshotResult.Blocked("赠品算价与端侧选择不一致，请重新选择赠品")
    }
    val payable = quote.payableAmount.toBigDecimalWithScale()
    val quotedTotal = (quote.linePrices.values.sumOf { it.payableAmount } + quote.giftPrices.sumOf { it.payableAmount }).toBigDecimalWithScale()
    // The payable amount must lie between zero and the sum of all line and gift payable amounts.
    if (payable.signum() < 0 || payable > quotedTotal) {
      return PaymentSnapshotResult.Blocked("算价金额非法，请重新计算优惠")
    }
    // Allocation order is every expanded product row followed by every gift price. The gift
    // indexing below (expandedRows.size + index) depends on this order.
    val rowAllocations = allocate(payable, expandedRows.map { it.row.payableAmount.toBigDecimalWithScale() } + quote.giftPrices.map { it.payableAmount.toBigDecimalWithScale() })
    // 销售额低于算价应付、或分摊额超过算价应付时阻断生成快照。
    val paymentRows = expandedRows.mapIndexed { index, expanded ->
      val line = expanded.line
      val row = expanded.row
      val paid = row.payableAmount.toBigDecimalWithScale()
      val allocated = rowAllocations[index]
      val sales = expanded.salesAmount.toBigDecimalWithScale()
      val adjustment = manualAdjustments[line.sourceLineId]
      // This return leaves assemble itself, because mapIndexed is inline, so one bad row blocks
      // the whole snapshot.
      if (sales < paid || allocated > paid) return PaymentSnapshotResult.Blocked("算价商品金额与订单明细不一致，请重新计算优惠")
      // The discount shown is the promotion discount plus any manual adjustment, and the remaining
      // value is sales minus the allocated share. When there is an adjustment, the single-bargain
      // name is added to the activity names. The flag is false here and true for gift rows.
      CheckoutPaymentLineSnapshot(
        row.rowId,
        paid.toPlainString(),
        row.promotionDiscount.toBigDecimalWithScale().add(adjustment ?: BigDecimal.ZERO).toPlainString(),
        allocated.toPlainString(),
        sales.subtract(allocated).toBigDecimalWithScale().toPlainString(),
        row.promotions.map { it.activityName }
          .filter { it.isNotBlank() }
          .plus(listOfNotNull(adjustment?.let { ActivityType.SINGLE_BARGAIN.typeName }))
          .distinct()
          .joinToString("、"),
        false,
        line.productId,
        line.name,
        line.productType,
        line.packageType,
        line.specType,
        line.weightWay,
        if (line.isTimePrice) "1" else "0",
        line.barCode,
        line.productImgUrl,
        line.subNo,
        line.unitId,
        line.unitName,
        line.shortName,
        line.specId,
        line.specName,
        line.categoryId,
        line.categoryName,
        line.brandId,
        line.brandName,
        row.quantity.toPlainString(),
        line.originalUnitPrice.toPlainString(),
        row.originalAmount.toPlainString(),
        sales.toPlainString(),
        (if (line.hasManualPrice) line.finalUnitPrice else line.originalUnitPrice).toPlainString(),
        expanded.detailId,
      )
    }
    val giftRows = quote.giftPrices.mapIndexed { index, price ->
      val gift = giftSelections.getValue(price.productSaleNo)
      val line = gift.line
      val allocated = rowAllocations[expandedRows.size + index]
      CheckoutPaymentLineSnapshot(
        line.productSaleNo,
        price.payableAmount.toBigDecimalWithScale().toPlainString(),
        price.promotionDiscount.toBigDecimalWithScale().toPlainString(),
        allocated.toPlainString(),
        price.originalAmount.subtract(allocated).toBigDecimalWithScale().toPlainString(),
        price.promotions.map { it.activityName }
          .filter { it.isNotBlank() }
          .distinct()
          .joinToString("、"),
        true,
        line.productId,
        line.name,
        line.productType,
        line.packageType,
        line.specType,
        line.weightWay,
        if (line.isTimePrice) "1" else "0",
        line.barCode,
        line.productImgUrl,
        line.subNo,
        line.unitId,
        line.unitName,
        line.shortName,
        line.specId,
        line.specName,
        line.categoryId,
        line.categoryName,
        line.brandId,
        line.brandName,
        line.quantity.toPlainString(),
        line.originalUnitPrice.toBigDecimalWithScale().toPlainString(),
        price.originalAmount.toBigDecimalWithScale().toPlainString(),
        price.originalAmount.toPlainString(),
        line.originalUnitPrice.toPlainString(),
        line.detailId,
      )
    }
    // The binding keeps the text before the first underscore of the rule index, for example "A12"
    // from "A12_3". It is compared with promotion activity IDs below.
    val giftBindings = state.giftSelections.associate { it.line.productSaleNo to it.giftProductRuleIndex.substringBefore('_') }
    // 赠品紧跟在其主商品行之后输出：主商品行 ID 一致，且主行促销中包含该赠品规则对应的活动 ID；
    // 每个赠品只匹配一次，未匹配的赠品追加到末尾。
    val giftMainSourceLineIds = state.giftSelections.associate { it.line.productSaleNo to it.mainSourceLineId }
    val matchedGiftIndexes = mutableSetOf<Int>()
    // A gift follows the first expanded row that has its mainSourceLineId and carries a promotion
    // whose activityId equals its binding. Gifts that match no row, or have a blank binding, go at
    // the end in quote order.
    val finalDetails = buildList(expandedRows.size + giftRows.size) {
      expandedRows.forEachIndexed { index, expanded ->
        add(paymentRows[index])
        giftRows.forEachIndexed { giftIndex, gift ->
          if (giftIndex !in matchedGiftIndexes &&
            giftMainSourceLineIds[gift.productSaleNo] == expanded.line.sourceLineId &&
            !giftBindings[gift.productSaleNo].isNullOrBlank() && expanded.row.promotions.any { it.activityId == giftBindings[gift.productSaleNo] }
          ) { matchedGiftIndexes += giftIndex; add(gift) }
        }
      }
      giftRows.forEachIndexed { index, gift ->
        if (index !in matchedGiftIndexes) add(gift)
      }
    }
    // The paid amounts of all output rows, gifts included, must add up exactly to payable.
    val paidTotal = finalDetails.sumOf { it.paidAmount.toBigDecimal() }
    if (paidTotal.toBigDecimalWithScale().compareTo(payable) != 0)
      return PaymentSnapshotResult.Blocked("商品实付分摊失败，请重新计算优惠")
    val cartOrderAmount = BigDecimal(expectedSales).toBigDecimalWithScale()
    // The order amount is the expected sales plus every gift's original amount. For example, sales
    // 100.00 and gifts 10.00 give 110.00, and with payable 80.00 the total discount ruleDiff is
    // 30.00.
    val orderAmount = cartOrderAmount.add(quote.giftPrices.sumOf { it.originalAmount }).toBigDecimalWithScale()
    val ruleDiff = orderAmount.subtract(payable).toBigDecimalWithScale()
    if (ruleDiff.signum() < 0) return PaymentSnapshotResult.Blocked("算价应收金额大于订单金额，请重新计算优惠")
    // Product promotions use scope "2" and point at the split row's rowId. Order-level local
    // discounts further down use scope "1" with an empty target.
    val productDetails = expandedRows.flatMap { expanded ->
      expanded.row.promotions.map { detail ->
        CheckoutPaymentDiscountSnapshot(
          detail.toOrderActivityType(),
          "2",
          expanded.row.rowId,
          detail.amount.toBigDecimalWithScale().toPlainString(),
          detail.activityName.ifBlank { "商品促销" },
          detail.activityId,
          detail.ruleTagType,
          detail.labelText,
        )
      }
    }
    val promotionCandidates = productDetails + quote.giftPrices.flatMap { price ->
      price.promotions.map { detail ->
        CheckoutPaymentDiscountSnapshot(
          ActivityType.GIFT.type,
          "2",
          price.productSaleNo,
          detail.amount.toBigDecimalWithScale().toPlainString(),
          detail.activityName.ifBlank { "赠品优惠" },
          detail.activityId,
          detail.ruleTagType,
          detail.labelText,
        )
      }
    } + expandedRows.mapNotNull { expanded ->
      // 单品手动改价按拆分后的子行单独记一条优惠明细。
      val amount = manualAdjustments[expanded.line.sourceLineId]?.takeIf { it.signum() > 0 } ?: return@mapNotNull null
      CheckoutPaymentDiscountSnapshot(
        ActivityType.SINGLE_BARGAIN.type,
        "2",
        expanded.row.rowId,
        amount.toPlainString(),
        ActivityType.SINGLE_BARGAIN.typeName,
        "",
      )
    } + quote.localDiscounts.map { detail ->
      CheckoutPaymentDiscountSnapshot(
        detail.type,
        "1",
        "",
        detail.amount.toBigDecimalWithScale().toPlainString(),
        ActivityType.fromTypeByStr(detail.type),
        "",
      )
    }
    PromotionLog.d("订单优惠活动类型 orderNo=$orderNo, types=${promotionCandidates.map { it.activityType }.distinct()}", "OrderAssembler")
    // All discount entries (product, gift, manual bargain and local) must add up exactly to
    // ruleDiff, or the snapshot is blocked.
    if (promotionCandidates.sumOf { it.amount.toBigDecimal() }.toBigDecimalWithScale().compareTo(ruleDiff) != 0) {
      return PaymentSnapshotResult.Blocked("优惠明细与订单优惠总额不一致，请重新计算优惠")
    }
    return PaymentSnapshotResult.Ready(
      CheckoutPaymentSnapshot(
        state.sessionId,
        state.orderNo,
        state.revision,
        state.pricingRevision,
        quote.calculationVersion,
        cartOrderAmount.toPlainString(),
        orderAmount.toPlainString(),
        payable.toPlainString(),
        ruleDiff.toPlainString(),
        finalDetails,
        promotionCandidates,
        assembleHeader(state, orderAmount.toPlainString(), payable.toPlainString(), ruleDiff.toPlainString()),
      ),
    )
  }

  private fun assembleHeader(state: CheckoutSessionState, amount: String, payable: String, discount: String): String {
    // 以会话中已有的订单头为基础（为空时新建），覆盖结算相关字段。
    val order = state.orderData.ifBlank { null }?.let { Gson().fromJson(it, XOrder::class.java) } ?: XOrder()
    // Both amt and prodAmt get the order amount, and the paid fields are reset to "0.00" because
    // nothing has been paid yet.
    order.orderNo = state.orderNo; order.amt = amount; order.prodAmt = amount; order.receiveAmt = payable; order.discAmt = discount
    order.paidAmt = "0.00"; order.prodPaidAmt = "0.00"
    // 商品件数含赠品；称重商品每行按 1 件计，其余按数量累计。
    order.prodNum = (state.lines + state.giftSelections.map { it.line }).fold(BigDecimal.ZERO) { sum, line ->
      sum + if (line.productType == "1" && line.weightWay in setOf("1", "2")) BigDecimal.ONE else line.quantity
    }.stripTrailingZeros().toPlainString()
    // 无会员时文本字段回填空串，余额与积分回填 "0"。
    val member = state.member
    order.memberNo = member?.memberNo.orEmpty(); order.consumerName = member?.nickName.orEmpty(); order.consumerPhone = member?.phone.orEmpty()
    order.memberCardNo = member?.memberCardNo.orEmpty(); order.memberBalance = member?.balance ?: "0"
    // A missing score, or one that prints as an empty string, is stored as "0".
    order.memberPoints = member?.score?.toString().orEmpty().ifEmpty { "0" }; order.uesPoints = member?.scorePaid ?: "0"
    // Automatic promotion switching is on only when the session has no manual selection active.
    order.autoSwitch = !state.manualSelectionActive
    return Gson().toJson(order)
  }

  private fun CheckoutPromotionDetail.toOrderActivityType(): String {
    // The VIP type constant and the names "VIP_PRICE" or "VIP-PRICE", in any letter case, map to
    // the VIP price type, and a null or blank type falls back to the generic promotion type.
    return if (activityType == ActivityType.VIP_PRICE.type || activityType.equals("VIP_PRICE", true) || activityType.equals("VIP-PRICE", true)) ActivityType.VIP_PRICE.type
    else activityType.orEmpty().ifBlank { ActivityType.PROMOTION.type }
  }
  private fun CheckoutLinePrice.toSingleRow(line: CheckoutLine) = CheckoutLineRow(line.productSaleNo, cartNo, line.quantity, originalAmount, promotionDiscount, payableAmount, promotions)
  internal fun pricingMessage(status: CheckoutPricingStatus, error: String?) = when (status) {
    CheckoutPricingStatus.EMPTY -> "当前订单没有可结算商品"
    CheckoutPricingStatus.CALCULATING -> "优惠正在计算，请稍后重试"
    CheckoutPricingStatus.UNAVAILABLE -> error ?: "促销服务尚未就绪，请稍后重试"
    CheckoutPricingStatus.INVALID -> error ?: "算价结果无效，请重新计算优惠"
    CheckoutPricingStatus.ERROR -> error ?: "算价失败，请稍后重试"
    // READY only reaches this branch when no quote is present, so it is reported as an expired
    // result.
    CheckoutPricingStatus.READY -> "算价结果已失效，请重新计算优惠"
  }

  // 按小计比例向下取整分摊目标金额，剩余的分按截断部分从大到小（同值按下标）逐分补齐，
  // 每项不超过自身小计；目标或小计合计不为正时全部分摊为 0，目标不小于合计时原样返回小计。
  internal fun allocate(target: BigDecimal, subtotals: List<BigDecimal>): List<BigDecimal> {
    if (subtotals.isEmpty()) return emptyList()
    val total = subtotals.sumOf { it.toBigDecimalWithScale() }.toBigDecimalWithScale()
    // Example: target 1.00 and subtotals [1.00, 1.00, 1.00] give a total of 3.00, and each share
    // 0.33333333 is cut down to 0.33.
    if (target.signum() <= 0 || total.signum() <= 0) return subtotals.map { BigDecimal.ZERO.toBigDecimalWithScale() }
    if (target >= total) return subtotals.map { it.toBigDecimalWithScale() }
    val scaled = subtotals.map { it.toBigDecimalWithScale().multiply(target).divide(total, 8, RoundingMode.DOWN) }
    val result = scaled.map { it.setScale(2, RoundingMode.DOWN) }.toMutableList()
    // In that example, one cent is left over (1.00 − 0.99). intValueExact throws if the leftover
    // is not a whole number of cents.
    var remaining = target.subtract(result.sumOf { it }).movePointRight(2).intValueExact()
    // Rows are ordered by the largest truncated fraction first, and ties go to the lower index.
    // The three equal fractions above give the cent to index 0, so the result is [0.34, 0.33,
    // 0.33].
    val priority = Comparator<Int> { left, right -> scaled[right].subtract(result[right]).compareTo(scaled[left].subtract(result[left])) }.thenBy { it }
    for (index in scaled.indices.sortedWith(priority)) {
      // A row already at its own subtotal is skipped, so no share can exceed its subtotal.
      if (remaining <= 0 || result[index] >= subtotals[index].toBigDecimalWithScale()) continue
      result[index] += CENT; remaining--
    }
    // If the cents cannot all be placed, check throws IllegalStateException instead of returning a
    // short total.
    check(remaining == 0) { "Unable to allocate payable amount" }
    return result
  }

  // 订单行按算价子行展开后的明细。
  private data class ExpandedOrderRow(
    val line: CheckoutLine,
    val row: CheckoutLineRow,
    val detailId: String,
    val salesAmount: BigDecimal,
  )

  /**
   * The single unit handed out when allocate adds back the leftover cents.
   */
  private val CENT = BigDecimal("0.01")
}
