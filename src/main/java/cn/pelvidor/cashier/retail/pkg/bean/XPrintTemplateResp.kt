package cn.pelvidor.cashier.retail.pkg.bean

/** 小票模板：票上显示哪些内容（stored as JSON in the template table). */
data class XPrintTemplateResp(
    val templateName: String = "",
    val showStoreName: Boolean = true,
    val showOrderTime: Boolean = true,
    val showOrderNo: Boolean = true,
    val showCashier: Boolean = true,
    val showUnitPrice: Boolean = true,
    val showPayment: Boolean = true,
    val showMember: Boolean = true,
    val showStoreAddress: Boolean = true,
    val showStorePhone: Boolean = true,
    val showOrderBarcode: Boolean = true,
    val showQrCode: Boolean = true,
    /** 票尾文字，如“谢谢惠顾”。 */
    val footerText: String = "",
)
