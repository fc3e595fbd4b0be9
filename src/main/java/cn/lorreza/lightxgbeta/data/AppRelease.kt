/*
 * Version, release notes, APK URI and expected SHA-256 for one app release.
 */
package cn.lorreza.lightxgbeta.data

import java.net.URI

data class AppRelease(
    val versionCode: Long, val versionName: String, val notes: String,
    val apkUrl: URI, val sha256: String,
)
