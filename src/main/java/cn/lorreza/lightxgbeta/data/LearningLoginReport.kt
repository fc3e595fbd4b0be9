/*
 * Puts a report on the clipboard, marked sensitive where supported, and toasts whether it worked.
 */
package cn.lorreza.lightxgbeta.data

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast

object LearningLoginReport {
    fun copy(context: Context, report: String) {
        val copied = runCatching {
            // Only the first 12,000 characters are copied.
            val clip = ClipData.newPlainText("LightXG 学习通登录诊断（脱敏）", report.take(12_000))
            // The sensitive flag exists only from API 33.
            if (Build.VERSION.SDK_INT >= 33) {
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
            // A missing service throws, so runCatching turns it into the failure toast.
            checkNotNull(context.getSystemService(ClipboardManager::class.java))
                .setPrimaryClip(clip)
        }.isSuccess
        Toast.makeText(
            context,
            if (copied) "已复制脱敏错误信息" else "复制失败，请重试",
            Toast.LENGTH_SHORT
        ).show()
    }
}
