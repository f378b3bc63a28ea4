/*
 * Decides whether a checkout's quote still applies to the goods being shown.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.db.entity.MultipleQueryProduct

object PromotionResultReconciler {
    /**
     * The checkout's quote, when pricing is READY, the quote belongs to the checkout's current
     * revisions and it was priced from [rawShopGoods]; else null.
     */
    fun currentQuote(rawShopGoods: List<MultipleQueryProduct>, checkout: CheckoutSessionState?): CheckoutQuote? {
        // A missing checkout or quote gives null. The product lists compare element by element, so
        // a cart changed since the session priced it also gives null.
        val quote = checkout?.quote ?: return null
        return quote.takeIf {
            checkout.pricingStatus == CheckoutPricingStatus.READY &&
                it.revision == checkout.revision &&
                it.pricingRevision == checkout.pricingRevision &&
                checkout.rawProducts == rawShopGoods
        }
    }
}
