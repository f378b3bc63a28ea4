/*
 * Member data as the member service returns it. Every value may be missing except the two flags,
 * which default to false. activityRecord is kept as raw JSON text, to be parsed into UserUseCount
 * items.
 */
package cn.pelvidor.cashier.retail.pkg.ui.member.entity

/** A member as the member service returns it. */
data class MemberInfo(
    val memberNo: String? = null,
    val nickName: String? = null,
    val phone: String? = null,
    val memberCardNo: String? = null,
    val level: Int? = null,
    val balance: String? = null,
    val payBalance: String? = null,
    val giveBalance: String? = null,
    val score: String? = null,
    val scorePaid: String? = null,
    val isOpenMemberDiscount: Boolean = false,
    val listOpenMemberPayType: Boolean = false,
    /** JSON list of [UserUseCount]: how often the member used each activity. */
    val activityRecord: String? = null,
)

/**
 * Missing counts default to 0.
 */
data class UserUseCount(
    val activityId: String? = null,
    val todayNum: Int = 0,
    val weekNum: Int = 0,
    val monthNum: Int = 0,
    val total: Int = 0,
)
