/*
 * Builds the member recharge slip. For each recharge result it appends a full slip: store name,
 * title, time, order number, cashier, masked member name and phone, the amounts and the balance.
 * Several results therefore print as consecutive slips in one row list, and an empty list gives no
 * rows.
 */
package cn.pelvidor.cashier.retail.pkg.tickets

import cn.pelvidor.cashier.retail.pkg.mmkv.XCache
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberRechargeReturnData
import cn.pelvidor.lib.common.extension.nicknameDesensitization
import cn.pelvidor.lib.common.extension.phoneDesensitization
import cn.pelvidor.widget.ticktes.BasePrintTemplateCommand
import cn.pelvidor.widget.ticktes.PrintRowEntity
import cn.pelvidor.widget.ticktes.PrintRowEntity.Companion.CENTER

/** 会员充值单：每条充值结果一张。 */
class MemberRechargeCommand : BasePrintTemplateCommand() {

    data class MemberData(val list: List<MemberRechargeReturnData>)

    fun getMemberRechargeData(data: MemberData): List<PrintRowEntity> = buildList {
        data.list.forEach {
            // The store name is read from XCache for every slip, and if it was never saved, the
            // title row is empty.
            text(XCache.getStoreName().orEmpty(), align = CENTER, big = true)
            text("会员充值单", align = CENTER)
            line()
            text("时间：${it.rechargeTime.orEmpty()}")
            text("单号：${it.orderNo.orEmpty()}")
            text("收银员：${it.cashierName.orEmpty()}")
            line()
            text("会员", it.memberName.nicknameDesensitization())
            text("手机号", it.memberPhone.orEmpty().phoneDesensitization())
            text("充值金额", it.rechargeAmt.orEmpty())
            text("赠送金额", it.giveAmt.orEmpty())
            text("支付方式", it.payName.orEmpty())
            text("充值后余额", it.balance.orEmpty())
            line()
        }
    }
}
