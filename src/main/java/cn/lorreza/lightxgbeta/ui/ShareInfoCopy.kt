/*
 * Loads share text, copies it to the clipboard as plain text and reports the result through the
 * repository's tell.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.update.AppShareInfo
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown, not reported as an error; sharing returns to false on every exit.
 */
suspend fun copyShareInfo(context: Context,repo: CampusRepository,sharing: MutableState<Boolean>) {try{
    val info=AppShareInfo.load(context.applicationContext)
    // A missing clipboard service throws IllegalStateException, which the generic catch reports.
    checkNotNull(context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(ClipData.newPlainText("分享 LightXG", info))
    repo.tell("分享信息已经复制到剪贴板中")
}catch(error: CancellationException) {throw error}catch(error: Exception) {repo.tell(error.message?:"分享信息获取失败，请稍后重试")}finally{sharing.value = false}}
