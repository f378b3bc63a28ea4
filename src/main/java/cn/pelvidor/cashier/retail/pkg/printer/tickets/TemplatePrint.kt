/*
 * Builds receipt print data and sends it to the printers. The data can be a fixed sample, an order
 * looked up by trade number, an order-detail entity, a member recharge or a shift handover. Each
 * entry point reads the printer list from WidgetService and stops with a toast when the list is
 * empty on a non-N8 device. It turns its data into PrintRowEntity rows through a command class,
 * then calls templatePrint once per printer, plus one more call with a default PrintDevice when
 * running on N8. templatePrint asks PrinterConnectionPool to render the rows for that device and
 * dispatches on the result kind. The order-based paths also need an in-use cashier-ticket template
 * from the database, and they print only to printers whose deviceSubType is "1".
 */
package cn.pelvidor.cashier.retail.pkg.printer.tickets

import cn.pelvidor.cashier.retail.pkg.bean.XPrintTemplateResp
import cn.pelvidor.cashier.retail.pkg.db.AppDataBase
import cn.pelvidor.cashier.retail.pkg.db.entity.TemplateType
import cn.pelvidor.cashier.retail.pkg.mmkv.XCache
import cn.pelvidor.cashier.retail.pkg.printer.N8PayOrderPrinterTask
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.CheckoutInfo
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.GoodsBean
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.MemberInfo
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.PaymentMethod
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.ReceiptFooterInfo
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.TicketHeaderInfo
import cn.pelvidor.cashier.retail.pkg.state.ActivityType
import cn.pelvidor.cashier.retail.pkg.tickets.BillTemplateCommand
import cn.pelvidor.cashier.retail.pkg.tickets.MemberRechargeCommand
import cn.pelvidor.cashier.retail.pkg.tickets.PrinterConnectionPool
import cn.pelvidor.cashier.retail.pkg.tickets.ShiftCommand
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberRechargeReturnData
import cn.pelvidor.cashier.retail.pkg.ui.order.entity.OrderDetailEntity
import cn.pelvidor.cashier.retail.pkg.ui.shift.entity.ShiftPrintBean
import cn.pelvidor.lib.base.log.logD
import cn.pelvidor.lib.common.R
import cn.pelvidor.lib.common.devices.isN8
import cn.pelvidor.lib.common.devices.printer.PrintTaskManager
import cn.pelvidor.lib.common.entity.PrintDevice
import cn.pelvidor.lib.common.extension.ignoreZero
import cn.pelvidor.lib.common.extension.nicknameDesensitization
import cn.pelvidor.lib.common.extension.phoneDesensitization
import cn.pelvidor.lib.common.extension.string
import cn.pelvidor.lib.common.extension.toBigDecimalWithScale
import cn.pelvidor.lib.common.extension.toGsonString
import cn.pelvidor.lib.common.extension.toast
import cn.pelvidor.lib.common.extension.toastBlack
import cn.pelvidor.lib.common.service.FindPrinterService
import cn.pelvidor.lib.device.printer.PrintJob
import cn.pelvidor.lib.device.printer.PrinterManager
import cn.pelvidor.widget.export.WidgetService
import cn.pelvidor.widget.ticktes.BasePrintTemplateCommand
import cn.pelvidor.widget.ticktes.PrintRowEntity
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.drake.net.utils.scope
import kotlinx.coroutines.delay

/**
 * 测试打印
 */
fun testReceiptPrint(templateDetail: XPrintTemplateResp) {
    // scope starts a coroutine so the suspending templatePrint can be called from this
    // non-suspending function; the caller returns before printing finishes.
    scope {
        val devices = WidgetService.getInstance().getAllPrinters()
        // 如果列表为空，并且不是N8 则打印失败
        if (devices.isEmpty() && !isN8()) {
            toastBlack(
                string(R.string.common_print_failed_no_printer)
            )
            return@scope
        }
        logD("获取打印机设备列表 -------------> devices = ${devices.toGsonString()}")
        // 准备打印数据
        val middleData: List<PrintRowEntity> =
            BillTemplateCommand().getMiddleData(getDefaultTemplateData(), templateDetail)
        logD("获取模板数据 -------------> middleData = ${middleData.toGsonString()}")

        // 发送到队列
        devices.forEach {
            templatePrint(it, middleData)
        }

        // 如果是N8 则单独给一个打印
        if (isN8()) {
            logD("N8设备开始打印")
            // A default-constructed PrintDevice gives the N8 device its own print, after all
            // listed printers have been handled.
            templatePrint(PrintDevice(), middleData)
        }
    }
}

/**
 * 模板打印
 */
suspend fun templatePrint(device: PrintDevice, data: List<PrintRowEntity>) {
    // The connected printer is looked up by connectId and is null when this device has no live
    // connection; only the ByteData branch needs it.
    val printer = PrinterManager.connectedPrinters[device.connectId]
    // The pool decides the content format for this device; the when below handles ByteData,
    // CloudContent and N8ByteData, and any other result is ignored.
    val printContent = PrinterConnectionPool.getReceiptPrintContent(data, device)

    when (printContent) {
        is BasePrintTemplateCommand.PrintResult.ByteData -> {
            if (printer == null) {
                logD("templateTestPrint() -------------> 打印机未连接")
                toastBlack("".string(R.string.common_print_not_connect))
                return
            }
            // Each byte chunk is sent as a separate PrintJob with its own toast, so a multi-chunk
            // ticket shows several toasts and a failed chunk does not stop the later ones.
            printContent.data.forEach {
                val printResult = PrinterManager.print(printer, PrintJob(data = it))
                logD("打印结果 -------------> ${printResult.toGsonString()}")
                if (printResult == PrinterManager.PrinterResponse.SUCCESS) {
                    toast("".string(R.string.common_already_send_print_request))
                } else {
                    toast("".string(R.string.common_print_fail))
                }
            }
        }

        is BasePrintTemplateCommand.PrintResult.CloudContent -> {
            // Without a FindPrinterService instance, cloud content is dropped with no toast. An
            // empty ByteArray is passed because the payload travels in printContent.content.
            val service = FindPrinterService.getInstance() ?: return
            service.printOrder(
                ByteArray(0),
                printContent.content,
                FindPrinterService.getInstance()?.getCloudId(device.deviceSn).toString(),
                device.connectionType, device.deviceSn
            )
        }

        is BasePrintTemplateCommand.PrintResult.N8ByteData -> {
            logD("拿到n8数据，开始打印 ---------------> data = ${data.toGsonString()}")
            // N8 data is not printed here directly; it is queued as an N8PayOrderPrinterTask on a
            // new PrintTaskManager.
            PrintTaskManager()
                .enqueueTask(N8PayOrderPrinterTask(printContent.data))
        }

        else -> {}
    }

}


/**
 * Fixed sample bill used by test print, kept internally consistent. The line subtotals are 26.7 +
 * 25.8 + 88.9 + 118.9 = 260.3, which is the CheckoutInfo amount. The item count is 3 + 2 + 1 + 1 =
 * 7. Subtracting the 10.0 discount from 260.3 gives the paidAmt of 250.3.
 */
fun getDefaultTemplateData(): BillTemplateCommand.BillData {

    // 商品列表
    val productList = mutableListOf<GoodsBean>().apply {
        // GoodsBean arguments are name, quantity, unit, subtotal, price and unit amount, matching
        // the order mapping below; for example 3 × 8.9 = 26.7.
        add(
            GoodsBean(
                string(R.string.common_ylfwsr),
                "3",
                string(R.string.common_3ping),
                "26.7",
                "8.9",
                "8.9"
            )
        )

        add(
            GoodsBean(
                string(R.string.common_lssp),
                "2",
                string(R.string.common_2dai),
                "25.8",
                "12.9",
                "12.9"
            )
        )

        add(
            GoodsBean(
                string(R.string.common_gcmht),
                "1",
                string(R.string.common_1he),
                "88.9",
                "88.9",
                "88.9"
            )
        )

        add(
            GoodsBean(
                string(R.string.common_ylnn),
                "1",
                string(R.string.common_1xiang),
                "118.9",
                "118.9",
                "118.9"
            )
        )
    }

    // The two payment amounts, 50 and 200.3, add up to the paidAmt of 250.3.
    val paymentMethod = mutableListOf<PaymentMethod>().apply {
        add(PaymentMethod("现金支付", "50"))
        add(PaymentMethod("微信支付", "200.3"))
    }

    // Named and positional arguments are mixed, so TicketHeaderInfo and CheckoutInfo rely on their
    // positions in BillData's parameter list. The store name, address and phone come from XCache,
    // with string-resource or literal fallbacks when not cached.
    return BillTemplateCommand.BillData(
        storeName = XCache.getStoreName() ?: "".string(R.string.common_name_of_store),
        tag = "".string(R.string.common_print_jiezhangdan),
        TicketHeaderInfo(
            "09-04 12:12:12",
            "28346273287918962",
            "".string(R.string.common_syyxy)
        ),
        productList,
        CheckoutInfo(
            "7",
            "260.3",
            "10.0"
        ),
        paidAmt = "250.3",
        paymentMethod = paymentMethod,
        memberInfo = MemberInfo(
            name = "".string(R.string.common_zhang_x_x),
            phone = "189****5896",
            pointsOrderCosumption = "100",
            pointsCumulative = "0",
            pointsAvailable = "0",
            balanceConsumption = "10000",
            balanceTotal = "100"
        ),
        footerInfo = ReceiptFooterInfo(
            XCache.getStoreAddress() ?: "".string(R.string.common_lcsfzbdltcc),
            XCache.getStorePhone() ?: "13300000000",
            "177000000000000000000001",
        ),
        preQCode = "https://qr-cashier.example/dispatcher?code=${XCache.getStoreQRCode()}",
        showPreQCode = true
    )
}

// 根据订单号打印
suspend fun receiptPrintByOrder(tradeNo: String) {
    // Both the template lookup and getTemplateDataByOrder read from this Room database.
    val database = AppDataBase.getDatabase()

    val devices = WidgetService.getInstance().getAllPrinters()
    logD("获取打印机设备列表 -------------> devices = ${devices.toGsonString()}")
    // 如果列表为空，并且不是N8 则打印失败
    if (devices.isEmpty() && !isN8()) {
        toastBlack(Utils.getApp().applicationContext, StringUtils.getString(R.string.common_print_failed_no_printer))
        return
    }

    // 获取 模板内容
    val templateDetail = database.xPrintTemplateDao()
        .getUsed(TemplateType.CASHIER_TICKET.value)
        .firstOrNull()?.contentData()

    logD("获取默认模板 -------------> devices = ${templateDetail.toGsonString()}")
    // templateDetail is null when no template of type CASHIER_TICKET is in use, or when the first
    // one's contentData() returns null.
    if (templateDetail == null) {
        logD("未设置默认小票模板")
        toastBlack(StringUtils.getString(R.string.common_qsxpmb))
        return
    }

    val templateCommand = BillTemplateCommand()
    // 准备打印数据
    val data = getTemplateDataByOrder(tradeNo)
    val middleData: List<PrintRowEntity> = templateCommand.getMiddleData(data, templateDetail)

    // 发送到队列
    devices.forEach {
        // Only printers with deviceSubType "1" receive this sales ticket; all others are skipped.
        if (it.deviceSubType == "1"){
            logD("正在打印销售单 -------------> 打印机id：${it.id}")
            templatePrint(it, middleData)
            // The 500 ms pause separates consecutive printers; it runs only after a printer was
            // actually used.
            delay(500)
        }
    }

    // 如果是N8 则单独给一个打印
    if (isN8()) {
        templatePrint(PrintDevice(), middleData)
    }
}

/**
 * Reads the order header, detail lines, payment flows and discounts, all keyed by tradeNo. If the
 * order row is missing, every header field becomes an empty string and memberInfo is null, but
 * products and payments are still filled from their own tables.
 */
suspend fun getTemplateDataByOrder(tradeNo: String): BillTemplateCommand.BillData {

    val database = AppDataBase.getDatabase()

    val order = database.xOrderDao().findByOrderNo(tradeNo)

    // 商品列表
    val productDetail = database.xOrderDetailDao().findByOrderNo(tradeNo)
        .map {
            // A non-empty spec name is appended in parentheses; for example, product "Tea" with
            // spec "500ml" becomes "Tea(500ml)".
            val specName = if (it.specName.isNotEmpty()) "(${it.specName})" else ""
            // The quantity is normalized through toBigDecimalWithScale and ignoreZero, but weighed
            // items (weightWay "1") print salesQuantity exactly as stored.
            val quantity = it.quantity.toBigDecimalWithScale().toPlainString().ignoreZero()
            GoodsBean(
                it.productName + specName,
                if (it.weightWay == "1") it.salesQuantity else quantity,
                it.unitName,
                it.prodSubtotalAmt,
                it.prodPrice,
                it.prodUnitAmt
            )
        }

    // Each payment flow row becomes one PaymentMethod line, so split payments print as separate
    // lines.
    val paymentMethod = database.xOrderFlowDao().findByOrderNo(tradeNo).map {
        PaymentMethod(it.payName, it.paidAmt)
    }

    // 优惠活动
    val discounts = database.xOrderDiscountDao().findByOrderNo(tradeNo)

    // Member data is only built for an existing order with a consumer phone, and the name and
    // phone are masked. pointsCumulative takes the amount of the POINTS-activity discount and
    // falls back to "0" when there is none.
    val memberInfo: MemberInfo? = if (order == null || order.consumerPhone.isNullOrEmpty()) null else {
        MemberInfo(
            name = order.consumerName.nicknameDesensitization(),
            phone = order.consumerPhone.phoneDesensitization(),
            pointsOrderCosumption = order.uesPoints,
            pointsCumulative = discounts.find { it.activityType == ActivityType.POINTS.type }?.discAmt?.toBigDecimalWithScale()
                ?.toPlainString()
                ?.ignoreZero() ?: "0",
            pointsAvailable = order.givePoints,
            balanceConsumption = order.memberPoints,
            balanceTotal = order.memberBalance
        )
    }

    // Unlike the sample bill, showPreQCode is not passed here.
    return BillTemplateCommand.BillData(
        storeName = order?.storeName.orEmpty(),
        tag = "".string(R.string.common_print_jiezhangdan),
        TicketHeaderInfo(
            order?.orderTime.orEmpty(),
            order?.orderNo.orEmpty(),
            order?.cashierName.orEmpty()
        ),
        productList = productDetail,
        CheckoutInfo(
            order?.prodNum.orEmpty(),
            order?.amt.orEmpty(),
            order?.discAmt.orEmpty()
        ),
        paidAmt = order?.paidAmt.orEmpty(),
        paymentMethod = paymentMethod,
        memberInfo = memberInfo,
        footerInfo = ReceiptFooterInfo(
            XCache.getStoreAddress().orEmpty(),
            XCache.getStorePhone().orEmpty(),
            order?.orderNo.orEmpty(),
        ),
        preQCode = "https://qr-cashier.example/dispatcher?code=${XCache.getStoreQRCode()}"
    )
}

/**
 * 会员充值打印
 */
fun receiptMemberRechargePrint(rechargeResult: MemberRechargeReturnData) {
    // Same flow as the test print, but no template is needed; the rows come from
    // MemberRechargeCommand.
    scope {
        val devices = WidgetService.getInstance().getAllPrinters()
        // 如果列表为空，并且不是N8 则打印失败
        if (devices.isEmpty() && !isN8()) {
            toastBlack(
                string(R.string.common_print_failed_no_printer)
            )
            return@scope

        }
        logD("获取打印机设备列表 -------------> devices = ${devices.toGsonString()}")

        // The single recharge result is wrapped in a one-element list because MemberData takes a
        // list.
        val data = MemberRechargeCommand.MemberData(listOf(rechargeResult))

        // 准备打印数据
        val middleData: List<PrintRowEntity> = MemberRechargeCommand().getMemberRechargeData(data)

        // Recharge slips go to every listed printer, with no deviceSubType filter and no pause.
        devices.forEach {
            templatePrint(it, middleData)
        }

        // 如果是N8 则单独给一个打印
        if (isN8()) {
            logD("N8设备开始打印")
            templatePrint(PrintDevice(), middleData)
        }
    }
}

/**
 * 交班单打印
 */
fun receiptShiftPrint(shiftPrintBean: ShiftPrintBean) {
    // Shift handover printing follows the same flow; ShiftCommand builds the rows directly from
    // shiftPrintBean.
    scope {
        val devices = WidgetService.getInstance().getAllPrinters()
        // 如果列表为空，并且不是N8 则打印失败
        if (devices.isEmpty() && !isN8()) {
            toastBlack(
                string(R.string.common_print_failed_no_printer)
            )
            return@scope
        }
        logD("获取打印机设备列表 -------------> devices = ${devices.toGsonString()}")

        // 准备打印数据
        val middleData: List<PrintRowEntity> = ShiftCommand().getShiftData(shiftPrintBean)
        logD("交班单打印数据 -------------> middleData.size = ${middleData.size}")
        devices.forEach {
            templatePrint(it, middleData)
        }

        // 如果是N8 则单独给一个打印
        if (isN8()) {
            logD("N8设备开始打印交班单")
            templatePrint(PrintDevice(), middleData)
        }
    }
}


/**
 * 通用票据打印
 */
suspend fun billTemplatePrint(billData: BillTemplateCommand.BillData) {
    // Does the same work as receiptPrintByOrder, but the caller supplies the BillData, so no order
    // lookup happens here.
    val database = AppDataBase.getDatabase()

    val devices = WidgetService.getInstance().getAllPrinters()
    logD("获取打印机设备列表 -------------> devices = ${devices.toGsonString()}")
    // 如果列表为空，并且不是N8 则打印失败
    if (devices.isEmpty() && !isN8()) {
        toastBlack(Utils.getApp().applicationContext, StringUtils.getString(R.string.common_print_failed_no_printer))
        return
    }

    // 获取 模板内容
    val templateDetail = database.xPrintTemplateDao()
        .getUsed(TemplateType.CASHIER_TICKET.value)
        .firstOrNull()?.contentData()


    logD("获取默认模板 -------------> devices = ${templateDetail.toGsonString()}")
    // Printing stops here when no in-use cashier-ticket template exists, after the printer check
    // has already passed.
    if (templateDetail == null) {
        logD("未设置默认小票模板")
        toastBlack(Utils.getApp().applicationContext, StringUtils.getString(R.string.common_qsxpmb))
        return
    }
    // 准备打印数据
    val middleData: List<PrintRowEntity> =
        BillTemplateCommand().getMiddleData(billData, templateDetail)

    // The loop suspends for 500 ms after each printer it uses, so the total time grows with the
    // number of subtype-"1" printers.
    for (it in devices) {
        val copyCount = 1
        logD("开始打印订单 -------------> orderNo = ${billData.ticketHeaderInfo.orderNo} 打印机id = ${it.id} 打印份数 = $copyCount")
        // As with order printing, only printers whose deviceSubType is "1" get the bill.
        if (it.deviceSubType == "1"){
            logD("正在打印订单 -------------> 打印机id：${it.id}")
            templatePrint(it, middleData)
            delay(500)
        }
    }
    // 如果是N8 则单独给一个打印
    if (isN8()) {
        templatePrint(PrintDevice(), middleData)
    }
}

/**
 * Converts an order-detail entity into BillData. For refund orders, the product list, payment
 * list, item count and tag all switch to their refund counterparts. Numeric amounts are normalized
 * through toBigDecimalWithScale and ignoreZero, and patchPrint is carried through as showTableNum.
 */
fun getTemplateDataByOrderEntity(order: OrderDetailEntity, patchPrint: Boolean): BillTemplateCommand.BillData {

    // 商品列表
    val productDetail = arrayListOf<GoodsBean>().apply {
        (if (order.isRefoundOrder) order.refundProdDetailList else order.prodDetailList)?.forEach {
            // Null names and units become empty strings, and a null saleQuantity prints as "0".
            add(GoodsBean(
                it.productName.orEmpty(),
                it.saleQuantity?.ignoreZero() ?: "0",
                it.unitName.orEmpty(),
                it.prodSubtotalAmt.toBigDecimalWithScale().toPlainString().ignoreZero(),
                it.prodPrice.toBigDecimalWithScale().toPlainString().ignoreZero(),
                it.prodUnitAmt.toBigDecimalWithScale().toPlainString().ignoreZero()
            ))
        }
    }

    // When the chosen flow list is null, paymentMethod stays empty and no payment lines print.
    val paymentMethod = arrayListOf<PaymentMethod>().apply {
        (if (order.isRefoundOrder) order.refundPayFlowList else order.payFlowList)?.forEach {
            add(PaymentMethod(
                it.payName.orEmpty(),
                it.paidAmt.toBigDecimalWithScale().toPlainString().ignoreZero())
            )
        }
    }

    // The member block is skipped when there is no consumer phone, so non-member orders print
    // without it.
    val memberInfo: MemberInfo? = if (order.consumerPhone.isNullOrEmpty()) {
        null
    } else {
        // Point fields are printed with scale 0, while the balance keeps the default scale and
        // goes through ignoreZero; pointsCumulative comes from the POINTS discount or falls back
        // to "0".
        MemberInfo(
            name = order.consumerName.nicknameDesensitization(),
            phone = order.consumerPhone?.phoneDesensitization() ?: "",
            pointsOrderCosumption = order.uesPoints.toBigDecimalWithScale(0).toPlainString(),
            pointsCumulative = order.discDetailList?.find { it.activityType == ActivityType.POINTS.type }?.discAmt?.toBigDecimalWithScale()?.toPlainString()?.ignoreZero() ?: "0",
            pointsAvailable = order.givePoints.toBigDecimalWithScale(0).toPlainString(),
            balanceConsumption = order.memberPoints.toBigDecimalWithScale(0).toPlainString(),
            balanceTotal = order.memberBalance.toBigDecimalWithScale().toPlainString().ignoreZero()
        )
    }

    // The item count comes from getAllQuantity over the same list used for the product lines, so
    // refund slips count only refunded items.
    val prodNum = if (order.isRefoundOrder) order.getAllQuantity(order.refundProdDetailList) else order.getAllQuantity(order.prodDetailList)

    // Refund orders get the refund tag and all other orders get the paid tag. The reprintTag is
    // taken from order.preQCode.
    return BillTemplateCommand.BillData(
        storeName = order.storeName.orEmpty(),
        tag = if (order.isRefoundOrder) "".string(R.string.common_print_tuikuandan) else "".string(R.string.common_paid_ticket),
        TicketHeaderInfo(
            order.orderTime.orEmpty(),
            order.orderNo.orEmpty(),
            order.cashierName.orEmpty()
        ),
        productList = productDetail,
        CheckoutInfo(
            prodNum,
            order.amt.toBigDecimalWithScale().toPlainString().ignoreZero(),
            order.discAmt.toBigDecimalWithScale().toPlainString().ignoreZero()
        ),
        paidAmt = order.paidAmt.toBigDecimalWithScale().toPlainString().ignoreZero(),
        paymentMethod = paymentMethod,
        memberInfo = memberInfo,
        footerInfo = ReceiptFooterInfo(
            XCache.getStoreAddress().orEmpty(),
            XCache.getStorePhone().orEmpty(),
            order.orderNo.orEmpty(),
        ),
        preQCode = "https://qr-cashier.example/dispatcher?code=${XCache.getStoreQRCode()}",
        reprintTag = order.preQCode,
        showTableNum = patchPrint
    )
}

// 根据订单详情打印
suspend fun receiptPrintByOrderEntity(order: OrderDetailEntity, patchPrint: Boolean = false) {
    // The order entity is converted and then sent through the shared template print path;
    // patchPrint defaults to false.
    billTemplatePrint(getTemplateDataByOrderEntity(order, patchPrint))
}
