/*
 * Holds the cached announcement and read ids; pending returns it only when unread and active at
 * now.
 */
package cn.lorreza.lightxgbeta.update

/**
 * UI 的批量输入：配置和已读集合在同一个对象中一起替换。
 */
data class AnnouncementSnapshot(
    val notice: Announcement? = null,
    val read: Set<String> = emptySet(),
) {
    fun pending(now: Long): Announcement? = notice?.takeIf { it.id !in read && it.active(now) }
}
