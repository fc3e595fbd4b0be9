/*
 * Maps a list index to its item's content type, possibly null.
 */
package cn.lorreza.lightxgbeta.ui

class CampusItemTypeSecond<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
