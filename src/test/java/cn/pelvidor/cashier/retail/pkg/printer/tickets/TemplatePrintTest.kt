package cn.pelvidor.cashier.retail.pkg.printer.tickets

import android.content.ContentValues
import android.os.Build
import android.os.Looper
import cn.pelvidor.cashier.retail.pkg.bean.XPrintTemplateResp
import cn.pelvidor.cashier.retail.pkg.db.AppDataBase
import cn.pelvidor.cashier.retail.pkg.printer.tickets.bean.PaymentMethod
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberRechargeReturnData
import cn.pelvidor.cashier.retail.pkg.ui.order.entity.OrderDetailEntity
import cn.pelvidor.cashier.retail.pkg.ui.order.entity.OrderDetailEntity.PayFlow
import cn.pelvidor.cashier.retail.pkg.ui.order.entity.OrderDetailEntity.ProdDetail
import cn.pelvidor.cashier.retail.pkg.ui.shift.entity.ShiftPrintBean
import cn.pelvidor.lib.common.entity.PrintDevice
import cn.pelvidor.lib.common.service.FindPrinterService
import cn.pelvidor.lib.device.printer.NetworkPrinterStandIn
import cn.pelvidor.lib.device.printer.PrinterManager
import cn.pelvidor.widget.export.WidgetService
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class TemplatePrintTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val standIns = mutableListOf<NetworkPrinterStandIn>()
    /**
     * Captured at construction so the N8 tests can switch the model and tearDown can put it back.
     */
    private val model = Build.MODEL
    /**
     * Bytes received by the printers are decoded as GBK before the Chinese text is compared.
     */
    private val gbk = Charset.forName("GBK")
    private val db get() = AppDataBase.getDatabase().writableDatabase

    @Before
    fun clearTables() {
        // Empties the order and template tables so that rows inserted by an earlier test cannot
        // reach this one.
        listOf("x_print_template", "x_order", "x_order_detail", "x_order_flow", "x_order_discount").forEach { db.delete(it, null, null) }
    }

    @After
    fun tearDown() {
        PrinterManager.connectedPrinters.values.forEach { it.closePort() }
        PrinterManager.connectedPrinters.clear()
        standIns.forEach { it.stop() }
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", model)
    }

    private fun insert(table: String, vararg values: Pair<String, Any>) {
        db.insert(table, null, ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } })
    }

    /**
     * A row with type 1 and used 1 is what the ticket functions pick up as the active template;
     * the missing-template test shows that used 0 is not enough.
     */
    private fun useTemplate(template: XPrintTemplateResp = XPrintTemplateResp()) =
        insert("x_print_template", "type" to 1, "used" to 1, "content" to Gson().toJson(template))

    /** A stand-in network printer on loopback and the saved printer that points at it. */
    private fun networkPrinter(id: String, subType: String = "1"): Pair<PrintDevice, File> {
        val file = tmp.newFile()
        val port = NetworkPrinterStandIn(file).also { standIns += it }.start()
        // subType defaults to "1". The receipt tests show that only such printers get sale
        // receipts, while recharge and shift tickets also reach "2".
        return PrintDevice(id, id, connectionType = PrintDevice.NETWORK, deviceSubType = subType, ip = "127.0.0.1", port = port) to file
    }

    /** Saves the printers as the settings do, and connects them as the app's start does. */
    private fun savePrinters(vararg devices: PrintDevice) {
        Utils.getApp().getSharedPreferences(WidgetService.FILE, 0).edit()
            .putString(WidgetService.KEY_PRINTERS, Gson().toJson(devices)).commit()
        // Connects each saved printer now, so that connectedPrinters is filled before the ticket
        // call.
        runBlocking { WidgetService.getInstance().getAllPrinters().forEach { PrinterManager.connect(it) } }
    }

    private fun <T> waitFor(what: () -> T?): T {
        // Tries up to 250 rounds 20 ms apart, roughly five seconds, before failing.
        repeat(250) {
            // Idling the main looper each round lets posted work, such as toasts, run between
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The ticket the printer got, once it ends with the cut command. */
    private fun received(file: File) = waitFor { file.takeIf(File::exists)?.let { String(it.readBytes(), gbk) }?.takeIf { it.endsWith("\u001DVB\u0000") } }

    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue("$it in\n$text", text.contains(it)) }

    /** What the cloud printing stand-in the app's start registered has been sent, once a ticket is in. */
    private fun cloudTicket() = waitFor { File(Utils.getApp().filesDir, "cloud-printer.txt").takeIf(File::exists)?.readText()?.takeIf { it.contains("<QR>") } }

    private fun toast() = waitFor { ShadowToast.getTextOfLatestToast() }

    @Test
    fun testReceiptPrintSendsSampleTicketAsTemplateSays() {
        val (device, file) = networkPrinter("p1")
        savePrinters(device)
        // showCashier = false must drop the cashier name from the sample ticket, while the footer
        // text is still printed.
        testReceiptPrint(XPrintTemplateResp(showCashier = false, footerText = "谢谢惠顾"))
        val text = received(file)
        // Names are masked to the surname plus asterisks, and phones keep only the first three and
        // last four digits.
        assertHas(text, "样例门店", "结账单", "有料风味酸乳", "零食薯片", "果脆蜜花糖", "优良牛奶", "3瓶", "8.9", "26.7",
            "260.3", "10.0", "250.3", "现金支付", "微信支付", "200.3", "张**", "189****5896", "绿城市凤庄北大路天成厂", "谢谢惠顾")
        assertFalse(text.contains("收银员小燕"))
        assertEquals("已发送打印请求", toast())
    }

    @Test
    fun receiptPrintByOrderPrintsStoredOrderOnSalesPrinters() {
        insert("x_order", "orderNo" to "T1", "storeName" to "一号店", "amt" to "38.6", "discAmt" to "3", "paidAmt" to "35.6",
            "prodNum" to "4", "consumerName" to "李四", "consumerPhone" to "18912345678", "uesPoints" to "300", "cashierName" to "小王")
        insert("x_order_detail", "orderNo" to "T1", "productName" to "牛奶", "specName" to "1L", "quantity" to "2.000", "unitName" to "盒", "prodSubtotalAmt" to "20")
        // A weighed line (weightWay 1) prints its salesQuantity of 0.532 kg, not its quantity of
        // 1.
        insert("x_order_detail", "orderNo" to "T1", "productName" to "苹果", "weightWay" to "1", "quantity" to "1", "salesQuantity" to "0.532", "unitName" to "kg")
        insert("x_order_detail", "orderNo" to "T1", "productName" to "面包", "quantity" to "1.000", "unitName" to "个")
        insert("x_order_flow", "orderNo" to "T1", "payName" to "现金", "paidAmt" to "10")
        insert("x_order_flow", "orderNo" to "T1", "payName" to "支付宝", "paidAmt" to "25.6")
        insert("x_order_discount", "orderNo" to "T1", "activityType" to "11", "discAmt" to "3.00")
        useTemplate()
        val (sales, file) = networkPrinter("p1")
        val (kitchen, other) = networkPrinter("p2", subType = "2")
        savePrinters(sales, kitchen)
        runBlocking { receiptPrintByOrder("T1") }
        val text = received(file)
        // Spec names print in parentheses after the product, and a quantity of 2.000 prints as 2
        // followed by its unit.
        assertHas(text, "一号店", "T1", "小王", "牛奶(1L)", "2盒", "20", "苹果", "0.532kg", "面包", "1个", "现金", "支付宝", "25.6",
            "38.6", "35.6", "李*", "189****5678", "300")
        // The regex requires the 累计积分 value to end its line at 3, so a longer number there fails.
        assertTrue(Regex("累计积分 +3\n").containsMatchIn(text))
        // The subType "2" printer stays empty, because receipts by order go only to sales
        // printers.
        assertEquals(0L, other.length())
    }

    @Test
    fun receiptPrintByOrderReportsMissingPrinterBeforeMissingTemplate() = runBlocking {
        // With no printer and no template, the printer message wins, so the printer check runs
        // first.
        receiptPrintByOrder("T1")
        assertEquals("打印失败，未找到打印机", ShadowToast.getTextOfLatestToast())
        savePrinters(networkPrinter("p1").first)
        // A template with used 0 counts as no template at all.
        insert("x_print_template", "type" to 1, "used" to 0, "content" to Gson().toJson(XPrintTemplateResp()))
        receiptPrintByOrder("T1")
        assertEquals("请设置小票模板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun receiptPrintByOrderEntityPrintsSaleOrRefund() {
        useTemplate()
        val (device, file) = networkPrinter("p1")
        savePrinters(device)
        val sale = OrderDetailEntity(
            orderNo = "S1", amt = "30", paidAmt = "30",
            prodDetailList = listOf(ProdDetail("可乐", "2", "瓶", "6", "3", "3"), ProdDetail("蛋糕", "1", "个", "24", "24", "24")),
            refundProdDetailList = listOf(ProdDetail("蛋糕", "1", "个", "24", "24", "24")),
            payFlowList = listOf(PayFlow("微信", "30")), refundPayFlowList = listOf(PayFlow("微信退款", "24")),
        )
        runBlocking { receiptPrintByOrderEntity(sale) }
        val saleText = received(file)
        assertHas(saleText, "销售单", "可乐", "蛋糕", "微信")
        assertTrue(Regex("件数 +3\n").containsMatchIn(saleText))
        // Emptying the file makes received wait for the refund ticket alone instead of finding the
        // sale ticket.
        file.writeBytes(ByteArray(0))
        // The refund flag switches to the refund product and payment lists, so 可乐 disappears and
        // the item count is 1.
        runBlocking { receiptPrintByOrderEntity(sale.copy(isRefoundOrder = true)) }
        val refundText = received(file)
        assertHas(refundText, "退款单", "蛋糕", "微信退款")
        assertFalse(refundText.contains("可乐"))
        assertTrue(Regex("件数 +1\n").containsMatchIn(refundText))
    }

    @Test
    fun receiptMemberRechargePrintGoesToEveryPrinter() {
        val (first, firstFile) = networkPrinter("p1")
        val (second, secondFile) = networkPrinter("p2", subType = "2")
        savePrinters(first, second)
        receiptMemberRechargePrint(MemberRechargeReturnData(orderNo = "R1", memberName = "王五", memberPhone = "13912345678", rechargeAmt = "100", giveAmt = "20", balance = "320"))
        // Recharge tickets reach both subtypes, unlike receipts.
        listOf(firstFile, secondFile).forEach { assertHas(received(it), "会员充值单", "R1", "王*", "139****5678", "100", "20", "320") }
    }

    @Test
    fun receiptShiftPrintPrintsShiftTicket() {
        val (device, file) = networkPrinter("p1", subType = "2")
        savePrinters(device)
        receiptShiftPrint(ShiftPrintBean("小王", "08:00", "16:00", "42", "1288.5", "12", listOf(PaymentMethod("现金", "288.5"))))
        assertHas(received(file), "交班单", "小王", "08:00", "16:00", "42", "1288.5", "现金", "288.5")
    }

    @Test
    fun unconnectedPrinterGivesNotConnectedToast() {
        // A Bluetooth printer cannot connect: BluetoothPort's UUID literal is empty.
        val bluetooth = PrintDevice("b1", "b1", connectionType = PrintDevice.BLUETOOTH, deviceSubType = "1", macAddress = "00:11:22:33:44:55")
        savePrinters(bluetooth)
        // The Bluetooth connect fails during savePrinters, so nothing is registered and printing
        // reports the printer as not connected.
        assertTrue(PrinterManager.connectedPrinters.isEmpty())
        testReceiptPrint(XPrintTemplateResp())
        assertEquals("打印机未连接", toast())
    }

    @Test
    fun n8QueuesTicketToBuiltInPrinter() {
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "N8")
        // The app's start registered the N8 printer stand-in, which writes under filesDir.
        val file = File(Utils.getApp().filesDir, "n8-printer.bin")
        testReceiptPrint(XPrintTemplateResp())
        assertHas(received(file), "样例门店", "优良牛奶")
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cloudPrinterGetsContentWithItsCloudId() {
        val service = FindPrinterService.getInstance()!!
        // A cloud device with serial SN9 is saved using positional arguments, and its content is
        // labelled with the cloud id the service holds for SN9.
        savePrinters(PrintDevice("c1", "c1", "SN9", PrintDevice.CLOUD, "1"))
        testReceiptPrint(XPrintTemplateResp())
        val text = cloudTicket()
        // The bracket header holds the service's cloud id, 3 and the serial, and the body holds
        // the sample store and the payable 250.3.
        assertHas(text, "[${service.getCloudId("SN9")} 3 SN9]", "样例门店", "250.3")
    }

    @Test
    fun n8SendsCloudPrinterTicketToTheCloud() {
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "N8")
        savePrinters(PrintDevice("c1", "", "SN9", PrintDevice.CLOUD, "1"))
        testReceiptPrint(XPrintTemplateResp())
        cloudTicket()
        val n8 = received(File(Utils.getApp().filesDir, "n8-printer.bin"))
        // Counting cut sequences shows that the built-in printer printed exactly one ticket, with
        // no second copy for the cloud device.
        assertEquals(1, n8.split("\u001DVB\u0000").size - 1)
    }
}
