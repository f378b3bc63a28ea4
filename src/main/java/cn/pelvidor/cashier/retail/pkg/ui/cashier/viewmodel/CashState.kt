/*
 * Holds the cashier screen's Mavericks state: category lists, goods, the cart, parked orders and
 * the latest checkout snapshot. It also keeps counter tags that rise whenever the cart contents
 * are replaced. Cart totals prefer figures from the checkout snapshot and fall back to summing
 * per-line prices in shopGoods. withCheckout folds a new checkout snapshot into a copied state.
 */
package cn.pelvidor.cashier.retail.pkg.ui.cashier.viewmodel

import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionState
import cn.pelvidor.cashier.retail.pkg.checkout.PromotionResultReconciler
import cn.pelvidor.cashier.retail.pkg.db.entity.MultipleQueryProduct
import cn.pelvidor.cashier.retail.pkg.db.entity.XOrder
import cn.pelvidor.cashier.retail.pkg.db.entity.XProductCategory
import com.airbnb.mvrx.MavericksState
import java.math.BigDecimal

data class CashState(
    val fl: List<XProductCategory> = ArrayList(),
    val subFl: List<XProductCategory> = ArrayList(),
    val selectedFl: XProductCategory? = null,
    val selectedSubFl: XProductCategory? = null,
    val goods: MutableList<MultipleQueryProduct> = ArrayList(),
    val updateGoodsUpdateTag: Long = 0L,
    val shopGoods: MutableList<MultipleQueryProduct> = mutableListOf(),
    val rawShopGoods: List<MultipleQueryProduct> = emptyList(),
    val checkout: CheckoutSessionState? = null,
    val updateShopGoodsTag: Long = 0L,
    val updateShopStateTag: Long = 0L,
    val pageNo: Int = 0,
    val isMore: Boolean = false,
    val noCodeProducts: MutableList<MultipleQueryProduct> = ArrayList(),
    val hangOrder: MutableList<XOrder> = ArrayList(),
    val loading: Loading = Loading(false),
) : MavericksState {

    fun getCartOriginalAmount(): BigDecimal {
        // A missing or non-numeric orderAmount falls through to summing originalTotalPrice over
        // the cart lines.
        checkout?.orderDraft?.orderAmount?.toBigDecimalOrNull()?.let { return it }
        var sum = BigDecimal.ZERO
        shopGoods.forEach { sum = sum.add(BigDecimal(it.originalTotalPrice)) }
        return sum
    }

    fun getCartPayableAmount(): BigDecimal {
        // When the reconciler gives no quote for rawShopGoods and checkout, the payable amount is
        // the sum of each line's totalPrice.
        PromotionResultReconciler.currentQuote(rawShopGoods, checkout)
            ?.payableAmount
            ?.let { return it }

        var sum = BigDecimal.ZERO
        shopGoods.forEach { sum = sum.add(BigDecimal(it.totalPrice)) }
        return sum
    }

    /**
     * Both are set once when the state object is built, so they follow the shopGoods passed to
     * that constructor or copy.
     */
    val allowPayment = shopGoods.isNotEmpty()
    val isHangOrder = shopGoods.isNotEmpty()

    fun getCartQuantity(): String {
        var sum = BigDecimal.ZERO
        shopGoods.forEach {
            // A non-standard line counts as one unit whatever its amount, so a standard line with
            // amount 2 plus one non-standard line gives "3".
            val qty = if (it.isNonStandardProduct()) BigDecimal.ONE else it.amount
            sum = sum.add(qty)
        }
        return sum.stripTrailingZeros().toPlainString()
    }

    internal fun withCheckout(snapshot: CheckoutSessionState?): CashState {
        // Only a finished, different snapshot replaces the cart contents and bumps the tags
        val changed = snapshot?.pricingStatus != CheckoutPricingStatus.CALCULATING && snapshot != this.checkout
        // rawShopGoods and checkout are replaced even while pricing is calculating, so the payable
        // quote follows the newest snapshot while the shown lines stay.
        val rawProductSnapshot = snapshot?.rawProducts ?: emptyList()
        val finalProducts = if (changed) {
            snapshot?.finalProducts?.map { it.copy() }?.toMutableList() ?: mutableListOf()
        } else {
            shopGoods
        }
        return copy(
            shopGoods = finalProducts,
            rawShopGoods = rawProductSnapshot,
            checkout = snapshot,
            updateShopGoodsTag = if (changed) updateShopGoodsTag + 1 else updateShopGoodsTag,
            updateShopStateTag = if (changed) updateShopStateTag + 1 else updateShopStateTag
        )
    }

}
