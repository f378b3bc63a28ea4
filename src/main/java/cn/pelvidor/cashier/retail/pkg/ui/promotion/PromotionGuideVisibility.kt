package cn.pelvidor.cashier.retail.pkg.ui.promotion

import java.util.concurrent.CopyOnWriteArraySet

/** Tracks whether the promotion modify guide is showing and notifies listeners when that changes. */
object PromotionGuideVisibility {
    /**
     * Copy-on-write lets a listener remove itself during notification without a concurrent
     * modification error.
     */
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()
    @Volatile
    var isGuideShowing = false
        private set

    /** Registers the listener and immediately reports the current state to it. */
    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
        listener(isGuideShowing)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    internal fun dispatchGuideShowing(showing: Boolean) {
        // Repeated values are dropped, so listeners hear only real changes.
        if (isGuideShowing == showing) return
        isGuideShowing = showing
        listeners.forEach { it(showing) }
    }
}
