/*
 * A two-tab member input panel. The layout is inflated in the first init block, before the view
 * lookups run. A tab tap goes through selectTab, which stores the index, redraws through showTab,
 * notifies the callback and reopens the keyboard. Callers read the entered fields through the
 * getters and use isHx to know which set applies.
 */
package cn.pelvidor.cashier.retail.pkg.ui.member.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import cn.pelvidor.cashier.retail.pkg.R
import com.blankj.utilcode.util.ColorUtils
import cn.pelvidor.lib.uikit.R as uikitR

/**
 * 核销 / 余额 输入：两个页签（0 核销，1 余额）。核销只填密码；余额填密码、付款码、金额和小票号。
 */
class MemberHxAndBlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * This init must stay above the findViewById properties. Kotlin runs initializers in textual
     * order, so moving it below them would make the lookups find nothing, and the !! would throw.
     */
    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.layout_member_hx_and_bl_view, this, true)
    }

    private val llTab: View = findViewById<View>(R.id.ll_tab)!!
    private val tvTabHx: TextView = findViewById<TextView>(R.id.tv_tab_hx)!!
    private val tvTabBalance: TextView = findViewById<TextView>(R.id.tv_tab_balance)!!
    private val tvBalanceInfo: TextView = findViewById<TextView>(R.id.tv_balance_info)!!
    private val etHxPassword: EditText = findViewById<EditText>(R.id.et_hx_password)!!
    private val llBalance: View = findViewById<View>(R.id.ll_balance)!!
    private val etBalancePassword: EditText = findViewById<EditText>(R.id.et_balance_password)!!
    private val etBalancePaymentCode: EditText = findViewById<EditText>(R.id.et_balance_payment_code)!!
    private val etBalanceAmount: EditText = findViewById<EditText>(R.id.et_balance_amount)!!
    private val etBalanceReceiptNo: EditText = findViewById<EditText>(R.id.et_balance_receipt_no)!!
    /**
     * Starts at 0, so the view opens on the 核销 tab until another tab is tapped.
     */
    private var selectTab = 0
    private var selectTabCallback: ((Int) -> Unit)? = null

    init {
        tvTabHx.setOnClickListener { selectTab(0) }
        tvTabBalance.setOnClickListener { selectTab(1) }
        // Applies the first tab's colours and visibility before any tap.
        showTab()
    }

    /**
     * Any index other than 0 counts as the balance tab.
     */
    fun isHx(): Boolean = selectTab == 0

    fun getHxPassword(): String = etHxPassword.text.toString()

    fun getBalancePassword(): String = etBalancePassword.text.toString()

    fun getBalancePaymentCode(): String = etBalancePaymentCode.text.toString()

    fun getBalanceAmount(): String = etBalanceAmount.text.toString()

    fun getBalanceReceiptNo(): String = etBalanceReceiptNo.text.toString()

    /** Called with the tab index (0 核销, 1 余额) each time a tab is chosen. */
    fun setSelectTabCallback(callback: (Int) -> Unit) {
        selectTabCallback = callback
    }

    /** Shows or hides the tab row. */
    fun showSelectLayout(show: Boolean) {
        llTab.visibility = if (show) VISIBLE else GONE
    }

    /**
     * A null value shows as an empty string in the formatted text.
     */
    fun setBalanceAndGiveAmt(payBalance: String?, giveBalance: String?, score: String?) {
        tvBalanceInfo.text = context.getString(
            R.string.member_hx_and_bl_balance_info, payBalance.orEmpty(), giveBalance.orEmpty(), score.orEmpty(),
        )
    }

    /** Focuses the password of the chosen tab and opens the soft keyboard on it. */
    fun showSoft() {
        val input = if (isHx()) etHxPassword else etBalancePassword
        input.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, 0)
    }

    private fun selectTab(index: Int) {
        selectTab = index
        showTab()
        // The callback runs after the tab is redrawn and before the keyboard opens, so isHx
        // already reflects the new tab when it is called.
        selectTabCallback?.invoke(index)
        showSoft()
    }

    private fun showTab() {
        val selected = ColorUtils.getColor(uikitR.color.uikit_333333)
        tvTabHx.setTextColor(if (isHx()) selected else Color.GRAY)
        tvTabBalance.setTextColor(if (isHx()) Color.GRAY else selected)
        // Only one input group is visible at a time: either the 核销 password or the whole balance
        // block.
        etHxPassword.visibility = if (isHx()) VISIBLE else GONE
        llBalance.visibility = if (isHx()) GONE else VISIBLE
    }
}
