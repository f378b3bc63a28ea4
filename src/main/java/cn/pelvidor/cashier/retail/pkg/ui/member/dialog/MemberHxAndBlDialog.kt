/*
 * Bottom-anchored dialog, with its height from getDimenDp(500) and no dismissal on outside touch,
 * where the cashier either verifies (核销) or pays from the member balance (余额) through the shared
 * hxAndBlView. initView wires everything. The view's tab callback relabels the confirm button. On
 * confirm the dialog reads the fields of the active tab, encrypts any password with rsaPassword
 * and hands the values to goHxOrBl. The host supplies memberInfo and goHxOrBl. Confirming does not
 * dismiss the dialog; only cancel and close do.
 */
package cn.pelvidor.cashier.retail.pkg.ui.member.dialog

import android.view.Gravity
import cn.pelvidor.cashier.retail.pkg.databinding.DialogMemberHxAndBlBinding
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import cn.pelvidor.lib.base.BaseBindingDialogFragment
import cn.pelvidor.lib.base.util.MD5
import cn.pelvidor.lib.common.extension.alphaWhenPress
import cn.pelvidor.lib.common.extension.getDimenDp
import cn.pelvidor.lib.common.extension.setOnClickListenerFilterFast
import cn.pelvidor.lib.common.utils.RSAHelper
import com.blankj.utilcode.util.KeyboardUtils

/**
 * 弹框：核销 / 余额
 */
class MemberHxAndBlDialog : BaseBindingDialogFragment<DialogMemberHxAndBlBinding>() {

    companion object {
        fun newInstance(): MemberHxAndBlDialog {
            return MemberHxAndBlDialog()
        }
    }

    override fun height(): Int = getDimenDp(500)

    override fun loadData() {}

    override fun gravity(): Int {
        return Gravity.BOTTOM
    }

    override fun setCanceledOnTouchOutside(): Boolean {
        return false
    }

    override fun initView() {
        with(binding) {
            clRoot.setOnClickListenerFilterFast {
                //隐藏软键盘
                KeyboardUtils.hideSoftInput(clRoot)
            }
            tvConfirmUpdate.text = "确认核销"
            tvConfirmUpdate.alphaWhenPress()
            tvConfirmUpdate.setOnClickListenerFilterFast {
                // The tab that hxAndBlView reports as active picks the branch. Fields of the other
                // tab are sent as empty strings.
                if (hxAndBlView.isHx()) {
                    //核销
                    goHxOrBl?.invoke(
                        true,
                        "",
                        hxAndBlView.getHxPassword()
                            .rsaPassword(),
                        "",
                        "",
                        ""
                    )
                } else {
                    //余额
                    goHxOrBl?.invoke(
                        false,
                        hxAndBlView.getBalancePassword()
                            .rsaPassword(),
                        "",
                        hxAndBlView.getBalancePaymentCode(),
                        hxAndBlView.getBalanceAmount(),
                        hxAndBlView.getBalanceReceiptNo()
                    )
                }
            }
            tvCancel.alphaWhenPress()
            tvCancel.setOnClickListenerFilterFast {
                dismissAllowingStateLoss()
            }
            ivClose.alphaWhenPress()
            ivClose.setOnClickListenerFilterFast {
                dismissAllowingStateLoss()
            }
            hxAndBlView.apply {
                // Tab index 0 is the verify tab. Any other index switches the label to the payment
                // wording.
                setSelectTabCallback {
                    binding.tvConfirmUpdate.text = if (it == 0) {
                        "确认核销"
                    } else {
                        "确认支付"
                    }
                }
                showSelectLayout(true)
                // With no memberInfo, all three values arrive as null. Score is converted to text
                // here; the balances are passed as they are.
                setBalanceAndGiveAmt(
                    memberInfo?.payBalance,
                    memberInfo?.giveBalance,
                    memberInfo?.score?.toString()
                )
            }
            binding.hxAndBlView.showSoft()
        }
    }

    /**
     * Read only inside initView, so a value assigned after the view is built never reaches the
     * displayed balances.
     */
    var memberInfo: MemberInfo? = null

    /**
     * Verify passes its encrypted password in the password slot. Balance passes its encrypted
     * password in the oldPassword slot, plus payment code, amount and receipt number. A null
     * callback makes confirm do nothing.
     */
    var goHxOrBl: ((hxOrBl: Boolean, oldPassword: String, password: String, paymentCode: String, amount: String, receiptNo: String) -> Unit)? =
        null

    /**
     * An empty input returns an empty string without encrypting. Otherwise the MD5 of the text
     * goes to RSAHelper.encrypt with the embedded key string.
     */
    fun String.rsaPassword(): String {
        return if (this.isNotEmpty()) {
            RSAHelper.encrypt(
                MD5.MD5Encode(this),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhMNAy+iciTe4tMDC4RkSKUNKySfm6JMYX5kPe8vN92wYKyx3AUnuWTmzVUFIrclyOPzrC/EQ7cZkO/Dx15CQL0jbu+jN+TAFAkPFnxnfv+zI6JyBsgS3PjqfltFVLJTjJyWNbx5gi8Kpabq8P9udSGM/qKPAfg7n56hmKyQGY0d1giDzdHC1qy4W6Cu8KCfD6nZtq9OxFzLrKiHMUw9IZVskl28WD0zigxjRtSKiUCt1Ac8MCPLqKVL9HcWwRtv/YemCwNqb/6CbGz3HoBXWSDC2BnKiG51tV/MDlg0zUDghZ2OACfaLvonNWGVvTF/5nfFxwsg13Fj4Jc9u4B/YNwIDAQAB"
            )
        } else {
            ""
        }
    }

}
