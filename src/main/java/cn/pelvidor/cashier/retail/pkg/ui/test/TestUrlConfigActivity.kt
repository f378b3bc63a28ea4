/*
 * Lets a tester view and edit the service base addresses kept in HttpUrlCache and fill them from
 * preset environment configs. loadData copies the eleven cached addresses into the text fields.
 * The title-bar popup and the reset button fill those fields from a TestUrlConfig through
 * applyUrlConfig, which also sets the key switch. Only the confirm button writes field text back
 * to HttpUrlCache, so choosing a preset changes nothing stored until confirm is tapped.
 */
package cn.pelvidor.cashier.retail.pkg.ui.test

import android.os.Bundle
import android.view.View

import cn.pelvidor.cashier.retail.pkg.databinding.ActivityTestUrlConfigBinding
import cn.pelvidor.cashier.retail.pkg.ext.bindPopupList
import cn.pelvidor.lib.base.BaseBindingActivity
import cn.pelvidor.lib.common.extension.setOnClickListenerFilterFast
import cn.pelvidor.lib.common.extension.show
import cn.pelvidor.lib.common.mmkv.HttpUrlCache
import cn.pelvidor.lib.common.mmkv.TestUrlConfig
import cn.pelvidor.lib.common.mmkv.TestUrlConstants
import cn.pelvidor.lib.common.network.ext.NetWorkExt
import cn.pelvidor.lib.uikit.R as uikitR

import com.blankj.utilcode.util.ColorUtils

/**
 * Binds the test address form. initView wires the title bar, the key switch and the buttons, and
 * loadData fills the fields.
 */
class TestUrlConfigActivity : BaseBindingActivity<ActivityTestUrlConfigBinding>() {

    override fun initView(savedInstanceState: Bundle?, contentView: View) {
        super.initView(savedInstanceState, contentView)
        binding.includeTitle.apply {
            tvTitle.text = "测试地址配置"
            tvTitle.setTextColor(ColorUtils.getColor(uikitR.color.uikit_333333))
            ivBack.apply {
                setImageResource(uikitR.drawable.uikit_icon_arrow_black_down_16)
                // The icon points down, so turning it 90 degrees clockwise makes it point left
                // like a back arrow.
                rotation = 90f
                setOnClickListener { finish() }
            }
            tvRight.apply {
                show()
                setTextColor(ColorUtils.getColor(uikitR.color.uikit_333333))
                text = "切换地址"
                // The first lambda supplies the three environment labels, and the third maps the
                // chosen label to its preset. The other callbacks are left empty.
                bindPopupList(
                    { listOf("线上", "测试", "uat") },
                    { _, _ -> },
                    { popup, item ->
                        when (item) {
                            "uat" -> applyUrlConfig(TestUrlConstants.UAT_CONFIG)
                            "测试" -> applyUrlConfig(TestUrlConstants.TEST_CONFIG)
                            "线上" -> applyUrlConfig(TestUrlConstants.ONLINE_CONFIG)
                        }
                        // The popup is dismissed after any selection, whether or not the label
                        // matched a branch.
                        popup.dismiss()
                    },
                    { },
                    { _, _ -> },
                    this,
                )
            }
        }
        // The switch starts checked only when the current public key equals this fixed literal.
        // Any other key leaves it unchecked.
        binding.sbKeySecret.isChecked =
            NetWorkExt.publicKey == "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgicAi4qarvdlcuXqES6CnHoPvhG/IRhyuBapm3lx/HSQpiO+gzuikSZlY6hKdb5KTxW6T9I00p2gOMH9tpAOhZAPi2JrsKSLXqNXxEZ1rt+bI+LEeA3OwtmkC1Bqf90nOyIsMgf7/TDwM6daj26uRKhtIwLp7c6gnHA9LhV8LiLU2QdUGdJaf2K+N0arG3iamKqFupUlZBl+b1Mly3MSiRYWrg/4PhJBiBO2skJpN4cqQEizBzQVtBtJAQJv6oKjLy8bO0NA0GhAlX4fuvYoXSNNzjAwH76eCPmkunpCZ1XxLXjGCPH4wPz/QBwC3/vkBAHAJGoMcA87W+7Itv3VtQIDAQAB"
        binding.sbKeySecret.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                NetWorkExt.publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgicAi4qarvdlcuXqES6CnHoPvhG/IRhyuBapm3lx/HSQpiO+gzuikSZlY6hKdb5KTxW6T9I00p2gOMH9tpAOhZAPi2JrsKSLXqNXxEZ1rt+bI+LEeA3OwtmkC1Bqf90nOyIsMgf7/TDwM6daj26uRKhtIwLp7c6gnHA9LhV8LiLU2QdUGdJaf2K+N0arG3iamKqFupUlZBl+b1Mly3MSiRYWrg/4PhJBiBO2skJpN4cqQEizBzQVtBtJAQJv6oKjLy8bO0NA0GhAlX4fuvYoXSNNzjAwH76eCPmkunpCZ1XxLXjGCPH4wPz/QBwC3/vkBAHAJGoMcA87W+7Itv3VtQIDAQAB"
                NetWorkExt.privateKey = "YOUR_RSA_PRIVATE_KEY"
            } else {
                NetWorkExt.publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgicAi4qarvdlcuXqES6CnHoPvhG/IRhyuBapm3lx/HSQpiO+gzuikSZlY6hKdb5KTxW6T9I00p2gOMH9tpAOhZAPi2JrsKSLXqNXxEZ1rt+bI+LEeA3OwtmkC1Bqf90nOyIsMgf7/TDwM6daj26uRKhtIwLp7c6gnHA9LhV8LiLU2QdUGdJaf2K+N0arG3iamKqFupUlZBl+b1Mly3MSiRYWrg/4PhJBiBO2skJpN4cqQEizBzQVtBtJAQJv6oKjLy8bO0NA0GhAlX4fuvYoXSNNzjAwH76eCPmkunpCZ1XxLXjGCPH4wPz/QBwC3/vkBAHAJGoMcA87W+7Itv3VtQIDAQAB"
                NetWorkExt.privateKey = "YOUR_RSA_PRIVATE_KEY"
            }
        }

        // Reset only refills the fields with the UAT preset. Confirm must still be tapped to store
        // the values.
        binding.tvReset.setOnClickListenerFilterFast { applyUrlConfig(TestUrlConstants.UAT_CONFIG) }

        // Each field's text is copied as is, with no trimming or format check. An empty field
        // stores an empty string for that address.
        binding.tvConfirm.setOnClickListenerFilterFast {
            HttpUrlCache.loginUrl = binding.etLoginUrl.text.toString()
            HttpUrlCache.apiUrl = binding.etBaseUrl.text.toString()
            HttpUrlCache.newApiUrl = binding.etNewBaseUrl.text.toString()
            HttpUrlCache.payUrl = binding.etPayUrl.text.toString()
            HttpUrlCache.orderUrl = binding.etOrderUrl.text.toString()
            HttpUrlCache.fcUrl = binding.etFcUrl.text.toString()
            HttpUrlCache.h5RoutUrl = binding.etWebUrl.text.toString()
            HttpUrlCache.coreUrl = binding.etCoreUrl.text.toString()
            HttpUrlCache.crmUrl = binding.etCrmUrl.text.toString()
            HttpUrlCache.marketUrl = binding.etMarketUrl.text.toString()
            HttpUrlCache.ossUrl = binding.etOssUrl.text.toString()
        }
    }

    /**
     * Shows the stored addresses, so the form opens with the current values rather than a preset.
     */
    override fun loadData() {
        super.loadData()
        binding.etLoginUrl.setText(HttpUrlCache.loginUrl)
        binding.etBaseUrl.setText(HttpUrlCache.apiUrl)
        binding.etNewBaseUrl.setText(HttpUrlCache.newApiUrl)
        binding.etPayUrl.setText(HttpUrlCache.payUrl)
        binding.etOrderUrl.setText(HttpUrlCache.orderUrl)
        binding.etFcUrl.setText(HttpUrlCache.fcUrl)
        binding.etWebUrl.setText(HttpUrlCache.h5RoutUrl)
        binding.etCoreUrl.setText(HttpUrlCache.coreUrl)
        binding.etCrmUrl.setText(HttpUrlCache.crmUrl)
        binding.etMarketUrl.setText(HttpUrlCache.marketUrl)
        binding.etOssUrl.setText(HttpUrlCache.ossUrl)
    }

    /**
     * 将指定环境的地址写入输入框
     */
    private fun applyUrlConfig(config: TestUrlConfig) {
        // The switch is set from the preset's isReleaseKey flag, so choosing a preset also updates
        // the key switch along with the address fields.
        binding.sbKeySecret.isChecked = config.isReleaseKey
        binding.etLoginUrl.setText(config.loginUrl)
        binding.etBaseUrl.setText(config.baseUrl)
        binding.etNewBaseUrl.setText(config.baseNewUrl)
        binding.etPayUrl.setText(config.payUrl)
        binding.etOrderUrl.setText(config.orderUrl)
        binding.etFcUrl.setText(config.fcUrl)
        binding.etWebUrl.setText(config.h5RoutUrl)
        binding.etCoreUrl.setText(config.coreUrl)
        binding.etCrmUrl.setText(config.crmUrl)
        binding.etMarketUrl.setText(config.marketUrl)
        binding.etOssUrl.setText(config.ossUrl)
    }
}
