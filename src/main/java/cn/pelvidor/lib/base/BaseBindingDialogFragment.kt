/*
 * Builds a dialog's content from a generated view binding found by reflection on the subclass's
 * type argument. The style is set in onCreate, the binding is inflated in onCreateView, and the
 * subclass hooks run in onViewCreated. Size, gravity and touch-outside behaviour come from the
 * overridable methods and are applied in onStart.
 */
package cn.pelvidor.lib.base

import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Dialog whose content is the view binding named by [VB], inflated through the class's static
 * `inflate(LayoutInflater, ViewGroup?, Boolean)`. The window is full width, [height] high, placed
 * by [gravity]; [setCanceledOnTouchOutside] decides whether a touch outside closes it.
 */
@Suppress("DEPRECATION")
abstract class BaseBindingDialogFragment<VB : Any> : DialogFragment() {

    lateinit var binding: VB
        private set

    abstract fun initView()

    abstract fun loadData()

    open fun height(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    open fun gravity(): Int = Gravity.CENTER

    open fun setCanceledOnTouchOutside(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to happen in onCreate, before the dialog is built, for the title bar to be left out.
        setStyle(STYLE_NO_TITLE, 0)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Uses the three-argument inflate with attachToParent false: the fragment attaches the
        // returned root itself.
        binding = bindingClass(BaseBindingDialogFragment::class.java)
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, inflater, container, false) as VB
        return binding.bindingRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binding is set by now, so both hooks can use its views.
        initView()
        loadData()
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // The argument is this fragment's no-argument override; the outer call is the Dialog's
            // own setter. It is applied again on every start.
            setCanceledOnTouchOutside(setCanceledOnTouchOutside())
            // dialog is null when the fragment is not shown as a dialog; nothing is changed then.
            window?.apply {
                // Width always fills the screen; only the height comes from the subclass.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height())
                setGravity(gravity())
            }
        }
    }
}
