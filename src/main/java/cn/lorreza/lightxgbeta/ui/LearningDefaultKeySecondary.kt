/*
 * Ignores its argument and always returns null as the item key.
 */
package cn.lorreza.lightxgbeta.ui

object LearningDefaultKeySecondary : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
