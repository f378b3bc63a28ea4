package cn.pelvidor.cashier.retail.pkg.ui.member.entity

/** 会员充值结果（充值接口返回）。 */
data class MemberRechargeReturnData(
    val orderNo: String? = null,
    val rechargeTime: String? = null,
    val cashierName: String? = null,
    val memberName: String? = null,
    val memberPhone: String? = null,
    val rechargeAmt: String? = null,
    val giveAmt: String? = null,
    val payName: String? = null,
    val balance: String? = null,
)
