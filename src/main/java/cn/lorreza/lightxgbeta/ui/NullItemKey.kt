/*
 * Item-to-key function that ignores its argument and always returns null.
 */
package cn.lorreza.lightxgbeta.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
