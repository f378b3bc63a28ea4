/*
 * Lets the cashier pick promotion activities for one checkout session, found by the id passed in
 * the intent, and asks that session to price again with them. Two coroutines on a main-thread
 * scope drive the screen: one hands pricing failures to the collector, the other redraws the list
 * after every finished pricing. renderPricing rebuilds the whole list each time and resets
 * checkActivityIds from the session's hits, so ticks that were not confirmed are lost on a redraw.
 * onDestroy cancels the scope, which ends both collectors and any candidate lookups still running.
 */
package cn.pelvidor.cashier.retail.pkg.ui.promotion

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import cn.pelvidor.cashier.retail.pkg.R
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutPricingStatus
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSession
import cn.pelvidor.cashier.retail.pkg.checkout.CheckoutSessionManager
import cn.pelvidor.cashier.retail.pkg.checkout.PromotionCalculator
import cn.pelvidor.cashier.retail.pkg.databinding.ActivityChoosePromotionBinding
import cn.pelvidor.cashier.retail.pkg.entity.ActivityBean
import cn.pelvidor.cashier.retail.pkg.entity.RuleDetailRes
import cn.pelvidor.lib.base.BaseBindingActivity
import cn.pelvidor.lib.common.extension.setOnClickListenerFilterFast
import cn.pelvidor.lib.common.extension.show
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * 选择促销活动：列出结算会话（extra [EXTRA_SESSION_ID]）的活动，标出命中的活动及各活动可用的购物车商品；
 * 收银员勾选后确认试算。试算失败时会话保持原状态，由 [PricingStatusCollector] 按会话重绘并提示。
 */
class ChoosePromotionActivity : BaseBindingActivity<ActivityChoosePromotionBinding>() {
    /**
     * Uses the main dispatcher, so every view update started from this scope runs on the main
     * thread.
     */
    private val scope = MainScope()
    private lateinit var session: CheckoutSession

    /** The activity ids checked on screen; each render starts from the session's hits. */
    val checkActivityIds = mutableListOf<String>()

    override fun initView(savedInstanceState: Bundle?, contentView: View) {
        super.initView(savedInstanceState, contentView)
        // An unknown or missing session id closes the screen. finish() returns Unit, so initView
        // returns before any listener or collector is set up.
        session = CheckoutSessionManager.find(intent.getStringExtra(EXTRA_SESSION_ID).orEmpty()) ?: return finish()
        binding.tvConfirm.setOnClickListenerFilterFast {
            binding.tvWarning.show()
            // Sends a copy of the ticked ids, so ticks made later do not change the list being
            // priced. The warning stays visible until the next finished pricing redraws the
            // screen.
            session.tryManualSelection(checkActivityIds.toList())
        }
        scope.launch { session.pricingFailures.collect(PricingStatusCollector(this@ChoosePromotionActivity, session)) }
        // Every finished pricing of the session, a successful try among them, is drawn as it comes.
        scope.launch {
            session.state.filter { it.pricingStatus != CheckoutPricingStatus.CALCULATING }.collect {
                dismissWarningForRefresh()
                renderPricing(it.promotionActivities, it.hitActivities)
            }
        }
    }

    fun dismissWarningForRefresh() {
        binding.tvWarning.visibility = View.GONE
    }

    /** Lists [activities], checking and marking those in [hitActivities], each with the products it would apply to. */
    fun renderPricing(activities: List<ActivityBean>, hitActivities: List<RuleDetailRes>) {
        val hitIds = hitActivities.map { it.activityId }.toSet()
        checkActivityIds.clear()
        // Activities without an id are dropped here, so they are never pre-checked; the order
        // follows activities, not hitActivities.
        checkActivityIds += activities.mapNotNull { it.activityId }.filter { it in hitIds }
        binding.llActivities.removeAllViews()
        // A snapshot taken once per render: every candidate lookup below works on this same state,
        // even if the session moves on meanwhile.
        val state = session.state.value
        activities.forEach { activity ->
            val id = activity.activityId.orEmpty()
            binding.llActivities.addView(CheckBox(this).apply {
                text = activity.activityName.orEmpty() + if (id in hitIds) getString(R.string.choose_promotion_hit) else ""
                // Set before the listener is attached, so restoring the checked state does not add
                // the id to checkActivityIds a second time.
                isChecked = id in checkActivityIds
                setOnCheckedChangeListener { _, checked -> if (checked) checkActivityIds += id else checkActivityIds -= id }
            })
            val products = TextView(this)
            binding.llActivities.addView(products)
            // Each lookup runs in its own coroutine, so a product line fills in after its checkbox
            // is already shown.
            scope.launch {
                val names = PromotionCalculator.calculateCandidates(state, id).joinToString("、") { it.name }
                products.text = getString(R.string.choose_promotion_products, names)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SESSION_ID = "checkout_session_id"
    }
}
