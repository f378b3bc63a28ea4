/*
 * Builds an Activity's content from a generated view binding found by reflection on the subclass's
 * type argument. After that, the subclass hooks initView and loadData run once, in that order,
 * inside onCreate.
 */
package cn.pelvidor.lib.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

/**
 * Activity whose content is the view binding named by [VB]: the binding is inflated through the
 * class's static `inflate(LayoutInflater)`, then [initView] and [loadData] run.
 */
abstract class BaseBindingActivity<VB : Any> : Activity() {

    lateinit var binding: VB
        private set

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the binding's static inflate, so the receiver is null; VB must have an
        // inflate(LayoutInflater) method or this throws.
        binding = bindingClass(BaseBindingActivity::class.java)
            .getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as VB
        val contentView = binding.bindingRoot()
        setContentView(contentView)
        // Runs after setContentView, so initView can already use binding and the root view it gets
        // is already on screen.
        initView(savedInstanceState, contentView)
        loadData()
    }

    open fun initView(savedInstanceState: Bundle?, contentView: View) {}

    open fun loadData() {}
}
