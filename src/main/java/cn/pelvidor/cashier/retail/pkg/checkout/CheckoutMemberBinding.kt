/*
 * Decides whether a typed identifier names a member by exact match against the member number,
 * phone or card number. Blank fields are skipped, so a blank identifier never matches.
 */
package cn.pelvidor.cashier.retail.pkg.checkout

import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo

object CheckoutMemberBinding {
    /** The identifier names the member when it equals the member's number, phone or card number. */
    fun matches(member: MemberInfo, identifier: String): Boolean =
        listOf(member.memberNo, member.phone, member.memberCardNo).any { !it.isNullOrBlank() && it == identifier }
}
