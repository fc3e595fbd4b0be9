/*
 * Keeps measured download speeds for two update nodes with an expiry window, and converts them to
 * and from JSON.
 */
package cn.lorreza.lightxgbeta.update

import org.json.JSONObject

internal data class UpdateSpeedRecord(
    val testedAt: Long,
    val expiresAt: Long,
    val githubBps: Long,
    val giteeBps: Long,
) {
    /**
     * True only within [testedAt, expiresAt) with some positive speed; for example, a window of
     * 100 to 200 is valid at 150 but not at 200.
     */
    fun isValid(now: Long = System.currentTimeMillis()): Boolean =
        testedAt > 0L && now >= testedAt && now < expiresAt && expiresAt > testedAt && (githubBps > 0L || giteeBps > 0L)

    /**
     * Any node other than GITHUB reads giteeBps.
     */
    fun speed(node: UpdateNode): Long =
        if (node == UpdateNode.GITHUB) githubBps else giteeBps

    fun json(): String = JSONObject()
        .put("testedAt", testedAt)
        .put("expiresAt", expiresAt)
        .put("githubBps", githubBps)
        .put("giteeBps", giteeBps)
        .toString()

    companion object {
        // Any parse failure, such as a missing key, yields null.
        fun decode(raw: String): UpdateSpeedRecord? = runCatching {
            val value = JSONObject(raw)
            UpdateSpeedRecord(
                testedAt = value.getLong("testedAt"),
                expiresAt = value.getLong("expiresAt"),
                githubBps = value.getLong("githubBps"),
                giteeBps = value.getLong("giteeBps"),
            )
        }.getOrNull()
    }
}
