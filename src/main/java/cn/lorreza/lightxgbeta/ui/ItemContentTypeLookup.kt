/*
 * Maps a list index to the content type computed for the item stored there.
 */
package cn.lorreza.lightxgbeta.ui

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
