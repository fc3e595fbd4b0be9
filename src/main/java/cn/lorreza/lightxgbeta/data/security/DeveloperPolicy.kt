/*
 * Decides developer admin status by hashing trimmed usernames and comparing them with stored
 * SHA-256 hex digests. It also builds a binding digest that ties the active school account to a
 * learning account, and checks the device for signs of root such as test-keys builds, su or magisk
 * paths, and known names in the mount table.
 */
package cn.lorreza.lightxgbeta.data.security

import android.os.Build
import cn.lorreza.lightxgbeta.data.LearningAccount
import cn.lorreza.lightxgbeta.domain.Preferences
import java.io.File
import java.security.MessageDigest

/** Non-reversible identity verifier and runtime environment checks. */
object DeveloperPolicy {
    /**
     * Each digest byte becomes two lowercase hex characters, so 0x0a gives "0a" and the whole
     * result is 64 characters.
     */
    private fun digest(value: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Compares the hex text as bytes with MessageDigest.isEqual, and a length mismatch just
     * returns false.
     */
    private fun matches(value: String, expected: String) = MessageDigest.isEqual(
        digest("LightXG:developer:2026:$value").toByteArray(),
        expected.toByteArray(),
    )

    /**
     * Holds only if an account whose id is activeAccount exists and passes every check, which lets
     * admin's later first lookup succeed.
     */
    fun schoolReady(p: Preferences) = p.accounts.any {
        it.id == p.activeAccount && it.authenticated && !it.loginBlocked &&
            it.identityDigest.isNotBlank() && it.username.isNotBlank()
    }

    /** True only when the active school account and the verified learning account both match the stored digests. */
    fun admin(p: Preferences, learning: LearningAccount?) =
        schoolReady(p) && learning != null && learning.identity.isNotBlank() &&
            !learning.verificationNeeded && learning.lastVerifiedAt > 0 &&
            matches(
                p.accounts.first { it.id == p.activeAccount }.username.trim(),
                "ce906663e2a2ba35a473bb07bbca5c048f692b02360eb0d57af4ac4e48547b70",
            ) &&
            matches(
                learning.username.trim(),
                "7938e2cba3bb2782afa4591e261607d8b3ad12501a98da5e4af576785c74d4a4",
            )

    /** Digest binding the active school account to the learning account. */
    fun binding(p: Preferences, learning: LearningAccount?) = digest(
        "${p.activeAccount}|${p.accounts.firstOrNull { it.id == p.activeAccount }?.identityDigest}|${learning?.id}|${learning?.identity}"
    )

    /**
     * Any thrown exception, such as an unreadable mountinfo, counts as unsafe through
     * getOrDefault(false).
     */
    fun environmentSafe(): Boolean = runCatching {
        if (Build.TAGS?.contains("test-keys") == true) return@runCatching false
        val paths = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/sbin/magisk",
            "/data/adb/magisk", "/system/bin/.ext/.su", "/system/app/Superuser.apk",
            "/debug_ramdisk/magisk",
        )
        if (paths.any { File(it).exists() }) return@runCatching false
        val mountInfo = File("/proc/self/mountinfo").bufferedReader()
            .use { reader ->
                CharArray(128 * 1024)
                    .let { buffer ->
                        val read = reader.read(buffer)
                        // Only a single read of up to 128K chars is scanned, lowercased so
                        // matching ignores case; an empty file gives an empty string.
                        if (read > 0) String(buffer, 0, read).lowercase() else ""
                    }
            }
        listOf("magisk", "kernelsu", "apatch", "zygisk").none { mountInfo.contains(it) }
    }.getOrDefault(false)
}
