/*
 * Drives the test-address configuration screen. The screen reads the saved addresses into eleven
 * text fields, lets a title-bar menu fill them from the online, test or uat preset, and writes
 * edits to HttpUrlCache on confirm. The helper extensions list the fields, a preset's addresses
 * and the cached addresses in one fixed slot order, so whole lists can be compared in one
 * assertion. The tests share HttpUrlCache and NetWorkExt state, so each one sets what it depends
 * on before starting the activity.
 */
package cn.pelvidor.cashier.retail.pkg.ui

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.pelvidor.cashier.retail.pkg.databinding.ActivityTestUrlConfigBinding
import cn.pelvidor.cashier.retail.pkg.ui.test.TestUrlConfigActivity
import cn.pelvidor.lib.common.mmkv.HttpUrlCache
import cn.pelvidor.lib.common.mmkv.TestUrlConfig
import cn.pelvidor.lib.common.mmkv.TestUrlConstants
import cn.pelvidor.lib.common.network.ext.NetWorkExt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TestUrlConfigActivityTest {
    /**
     * Every call builds and resumes a new activity, so the screen reads the cache as it is at that
     * moment.
     */
    private fun start() = Robolectric.buildActivity(TestUrlConfigActivity::class.java).setup().get()

    /**
     * Slot order matters: index i must match the i-th entry of urls and saved below, and the tests
     * rely on slot 1 being the base address and slot 10 the OSS address.
     */
    private val TestUrlConfigActivity.fields
        get() = binding.run { listOf(etLoginUrl, etBaseUrl, etNewBaseUrl, etPayUrl, etOrderUrl, etFcUrl, etWebUrl, etCoreUrl, etCrmUrl, etMarketUrl, etOssUrl) }

    private val TestUrlConfigActivity.texts get() = fields.map { it.text.toString() }

    /**
     * The preset's property names differ from the cache's (baseUrl against apiUrl, baseNewUrl
     * against newApiUrl), but they sit in the same slots.
     */
    private val TestUrlConfig.urls
        get() = listOf(loginUrl, baseUrl, baseNewUrl, payUrl, orderUrl, fcUrl, h5RoutUrl, coreUrl, crmUrl, marketUrl, ossUrl)

    private val saved
        get() = HttpUrlCache.run { listOf(loginUrl, apiUrl, newApiUrl, payUrl, orderUrl, fcUrl, h5RoutUrl, coreUrl, crmUrl, marketUrl, ossUrl) }

    private fun ActivityTestUrlConfigBinding.pick(item: String) {
        // Advances the main looper a full second before each click, so picks made back to back are
        // a second apart on Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        includeTitle.tvRight.performClick()
        // latestPopupWindow is the last PopupWindow the shadow application recorded, so the menu
        // has to be a PopupWindow.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        val rows = popup.contentView as LinearLayout
        // The menu lists exactly three presets in this order: online (线上), test (测试) and uat.
        assertEquals(listOf("线上", "测试", "uat"), (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text })
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it as TextView).text == item }.performClick()
        assertFalse(popup.isShowing)
    }

    @Test
    fun editsAndSavesAddresses() {
        // Set before the screen starts, so the first field has a known cached value to show.
        HttpUrlCache.loginUrl = "https://saved.example/login/"
        val activity = start()
        activity.binding.includeTitle.apply {
            assertEquals("测试地址配置", tvTitle.text)
            assertEquals(90f, ivBack.rotation)
            assertEquals(View.VISIBLE, tvRight.visibility)
            assertEquals("切换地址", tvRight.text)
        }
        assertEquals(saved, activity.texts)
        assertEquals("https://saved.example/login/", activity.texts[0])

        activity.binding.pick("测试")
        assertEquals(TestUrlConstants.TEST_CONFIG.urls, activity.texts)
        // Picking a preset only fills the fields; the cache keeps its old login address until
        // confirm.
        assertEquals("https://saved.example/login/", HttpUrlCache.loginUrl)

        activity.fields[1].setText("https://edited.example/api/")
        // An emptied field is saved as an empty string; it is neither skipped nor refilled from a
        // preset.
        activity.fields[10].setText("")
        activity.binding.tvConfirm.performClick()
        // Confirm writes every field to the cache in slot order.
        assertEquals(activity.texts, saved)
        assertEquals("", HttpUrlCache.ossUrl)
        // A new activity reads back exactly what was saved.
        assertEquals(saved, start().texts)
    }

    @Test
    fun presetsResetKeySwitchAndBack() {
        // With an empty public key, the key switch starts unchecked.
        NetWorkExt.publicKey = ""
        val activity = start()
        val switch = activity.binding.sbKeySecret
        assertFalse(switch.isChecked)
        activity.binding.pick("线上")
        // Picking online turns the switch on and puts the online key pair into NetWorkExt.
        assertTrue(switch.isChecked)
        assertEquals(TestUrlConstants.ONLINE_CONFIG.urls, activity.texts)
        assertTrue(NetWorkExt.publicKey.startsWith("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgicAi4"))
        assertEquals("YOUR_RSA_PRIVATE_KEY", NetWorkExt.privateKey)
        // A new screen also starts checked, so this state outlives the activity.
        assertTrue(start().binding.sbKeySecret.isChecked)

        activity.binding.pick("uat")
        assertFalse(switch.isChecked)
        activity.binding.pick("线上")
        // Reset goes to the uat preset rather than the last pick (online here), and it turns the
        // key switch off.
        activity.binding.tvReset.performClick()
        assertEquals(TestUrlConstants.UAT_CONFIG.urls, activity.texts)
        assertFalse(switch.isChecked)

        activity.binding.includeTitle.ivBack.performClick()
        // The back icon finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
