/*
 * Drives MemberHxAndBlDialog under Robolectric, recording each goHxOrBl callback, and checks the
 * small signing and flavour helpers. Passwords reach the callback RSA-encrypted, so the tests
 * check only the ciphertext length, and empty inputs stay empty.
 */
package cn.pelvidor.cashier.retail.pkg.ui

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.pelvidor.cashier.init.pkg.ext.getUUID
import cn.pelvidor.cashier.init.pkg.ext.md5
import cn.pelvidor.cashier.init.pkg.ext.rsaEncrypt
import cn.pelvidor.cashier.retail.pkg.R
import cn.pelvidor.cashier.retail.pkg.ui.member.MemberScanCodeRegisterUrl
import cn.pelvidor.cashier.retail.pkg.ui.member.dialog.MemberHxAndBlDialog
import cn.pelvidor.cashier.retail.pkg.ui.member.entity.MemberInfo
import cn.pelvidor.lib.common.mmkv.InitCache
import cn.pelvidor.lib.common.mmkv.prefs
import cn.pelvidor.lib.common.utils.BuildFlavor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MemberAndSignTest {
    /**
     * Each confirm appends the six callback arguments in order: hx, old, pwd, code, amount, no.
     */
    private val calls = mutableListOf<List<Any>>()

    private fun open() = MemberHxAndBlDialog.newInstance().apply {
        memberInfo = MemberInfo(payBalance = "12.50", giveBalance = "3.00", score = "88")
        goHxOrBl = { hx, old, pwd, code, amount, no -> calls += listOf(hx, old, pwd, code, amount, no) }
        // The dialog is shown on a freshly set-up activity's fragment manager, and the looper is
        // idled so the dialog is laid out before use.
        show(Robolectric.buildActivity(Activity::class.java).setup().get().fragmentManager, "hx")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MemberHxAndBlDialog.type(id: Int, text: String) = binding.root.requireViewById<EditText>(id).setText(text)

    /**
     * A Base64 ciphertext that decodes to 256 bytes matches a 2048-bit RSA key.
     */
    private fun assertRsa(cipher: Any) = assertEquals(256, Base64.decode(cipher as String, Base64.NO_WRAP).size)

    @Test
    fun dialogSendsEncryptedPasswordPerTab() {
        val dialog = open()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("储值余额：12.50　赠送余额：3.00　积分：88", dialog.binding.root.requireViewById<TextView>(R.id.tv_balance_info).text)
        dialog.type(R.id.et_hx_password, "123456")
        dialog.binding.tvConfirmUpdate.performClick()
        // On the default tab the encrypted password is the third argument; index 2 is left out of
        // this comparison and checked by assertRsa instead.
        assertEquals(listOf(true, "", "", "", ""), calls[0].let { it.take(2) + it.drop(3) })
        assertRsa(calls[0][2])

        dialog.binding.root.requireViewById<View>(R.id.tv_tab_balance).performClick()
        assertFalse(dialog.binding.hxAndBlView.isHx())
        dialog.type(R.id.et_balance_password, "654321")
        dialog.type(R.id.et_balance_payment_code, "6222")
        dialog.type(R.id.et_balance_amount, "9.90")
        dialog.type(R.id.et_balance_receipt_no, "R1")
        // Advances the main looper by one second so that delayed work queued by the inputs runs
        // before confirming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        dialog.binding.tvConfirmUpdate.performClick()
        // On the balance tab the encrypted password moves to the second argument and the third is
        // empty, while code, amount and receipt number pass through unchanged.
        assertEquals(listOf(false, "", "6222", "9.90", "R1"), calls[1].let { it.take(1) + it.drop(2) })
        assertRsa(calls[1][1])
    }

    @Test
    fun emptyPasswordStaysEmptyAndOnlyButtonsClose() {
        val dialog = open()
        dialog.binding.tvConfirmUpdate.performClick()
        // An empty password is sent as an empty string and is not encrypted, which matches
        // rsaEncrypt returning empty for empty input.
        assertEquals(listOf(true, "", "", "", "", ""), calls[0])
        assertFalse(shadowOf(dialog.dialog).isCancelableOnTouchOutside)
        // Each close control is tried on its own fresh dialog, because the first click dismisses
        // it.
        for (close in listOf(R.id.tv_cancel, R.id.iv_close)) {
            val shown = open()
            val window = shown.dialog!!
            shown.binding.root.requireViewById<View>(close).performClick()
            assertFalse(window.isShowing)
        }
    }

    @Test
    fun registerUrlReadsStoreCodeEachCall() {
        prefs(InitCache.FILE).edit().putString("storeCode", "S1").commit()
        // The store code is read on every call, so a changed preference shows up at once.
        assertTrue(MemberScanCodeRegisterUrl().endsWith("&store_code=S1"))
        prefs(InitCache.FILE).edit().putString("storeCode", "S2").commit()
        assertTrue(MemberScanCodeRegisterUrl().endsWith("&store_code=S2"))
    }

    @Test
    fun signHelpers() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        assertEquals("", "".md5())
        assertEquals("", "".rsaEncrypt())
        val cipher = "abc".rsaEncrypt()
        assertRsa(cipher)
        // Two encryptions of the same text differ, which is why only the ciphertext length is ever
        // asserted.
        assertNotEquals(cipher, "abc".rsaEncrypt())
        // getUUID yields 32 lowercase hex characters with no hyphens.
        assertTrue(getUUID().matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun buildFlavor() {
        // The test build's flavour is GuoTong, whose ban flag is false, while PelviDor's ban flag
        // is true.
        assertEquals(BuildFlavor.GuoTong, BuildFlavor.current)
        assertFalse(BuildFlavor.isPelviDor)
        assertFalse(BuildFlavor.GuoTong.ban)
        assertTrue(BuildFlavor.PelviDor.ban)
    }
}
