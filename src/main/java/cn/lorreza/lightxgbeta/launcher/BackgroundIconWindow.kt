/*
 * Keeps visible owners in a set and times how long none have been visible.
 */
package cn.lorreza.lightxgbeta.launcher

/** 记录可见的界面，全部离开后计算距离允许切换图标还需等待的时间。 */
class BackgroundIconWindow(private val graceMillis: Long = 4_000) {
    private val visible = linkedSetOf<Any>()
    private var backgroundSince: Long? = null

    fun enter(owner: Any) {
        visible.add(owner)
        backgroundSince = null
    }

    fun leave(owner: Any, now: Long) {
        if (!visible.remove(owner) || visible.isNotEmpty()) return
        backgroundSince = now
    }

    fun remaining(now: Long): Long? {
        if (visible.isNotEmpty()) return null
        // If no leave was recorded, the first query starts the window now. For example, grace
        // 4000, left at 10000, asked at 11500 gives 2500.
        val since = backgroundSince ?: now.also { backgroundSince = it }
        return (graceMillis - (now - since)).coerceAtLeast(0)
    }
}
