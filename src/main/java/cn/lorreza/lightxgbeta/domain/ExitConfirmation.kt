package cn.lorreza.lightxgbeta.domain

class ExitConfirmation {
    private var firstBack: Long? = null
    fun reset() { firstBack = null }
    fun shouldExit(now: Long): Boolean {
        val first = firstBack
        // A second press 0 to 5000 after the first exits; otherwise restarts.
        return if (first != null && now - first in 0..5000) { reset(); true } else { firstBack = now; false }
    }
}
