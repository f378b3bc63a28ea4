/*
 * Reflection helpers for the binding base classes: one finds the binding class named as a type
 * argument, the other fetches a binding's root view.
 */
package cn.pelvidor.lib.base

import android.view.View
import java.lang.reflect.ParameterizedType

/** The binding class given as [base]'s type argument in this object's class hierarchy. */
internal fun Any.bindingClass(base: Class<*>): Class<*> {
    var cls: Class<*> = javaClass
    while (true) {
        val type = cls.genericSuperclass
        // Walks up one superclass at a time until the supertype is base with its type arguments.
        // The first argument must be a plain class such as a generated binding.
        if (type is ParameterizedType && type.rawType == base) return type.actualTypeArguments[0] as Class<*>
        cls = cls.superclass
    }
}

/** The binding's root view, from its generated `getRoot()`. */
internal fun Any.bindingRoot(): View = javaClass.getMethod("getRoot").invoke(this) as View
