/*
 * Builds a shareable text introducing the app with the latest APK version and download link from
 * both Gitee and GitHub. Both releases are read concurrently on the IO dispatcher through
 * AppUpdateManager.readRelease, and the text is assembled only when both reads succeed.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

object AppShareInfo {
    // Fetches both release sources in parallel; fails if either one cannot be read.
    suspend fun load(context: Context): String = coroutineScope {
        val githubDeferred = async(Dispatchers.IO) {
            // runCatching keeps a failure as a Result, so it does not cancel the sibling read and
            // both failures can be reported together.
            runCatching { AppUpdateManager.readRelease(context, UpdateNode.GITHUB) }
        }
        val giteeDeferred = async(Dispatchers.IO) {
            runCatching { AppUpdateManager.readRelease(context, UpdateNode.GITEE) }
        }

        val github = githubDeferred.await()
        val gitee = giteeDeferred.await()
        // Throws if the caller was cancelled while waiting, so no text is built.
        ensureActive()

        // Example: if only Gitee failed, the list is ["Gitee"]; if both failed, both names are
        // joined with "、".
        val failedSources = buildList {
            if (github.isFailure) add("GitHub")
            if (gitee.isFailure) add("Gitee")
        }
        if (failedSources.isNotEmpty()) {
            throw IllegalStateException("暂时无法获取 ${failedSources.joinToString("、")} 的最新下载链接，请稍后重试")
        }

        // Both results are known successes here, so getOrThrow only unwraps them.
        val githubInfo = github.getOrThrow()
        val giteeInfo = gitee.getOrThrow()

        buildString {
            appendLine("LightXG · 让校园日常，轻一点。")
            appendLine("课表与学业查询、寝室用电、天气提醒、吃什么抽选、AI 对话和校园快捷入口。")
            appendLine()
            appendLine("Gitee 仓库主页：https://gitee.com/example-owner/LightXG")
            appendLine("Gitee 最新 APK（${giteeInfo.versionName}）：")
            appendLine(giteeInfo.apkDownloadUrl)
            appendLine()
            appendLine("GitHub 仓库主页：https://github.com/sample-owner/LightXG")
            appendLine("GitHub 最新 APK（${githubInfo.versionName}）：")
            appendLine(githubInfo.apkDownloadUrl)
            appendLine()
            append("请复制你要选择的下载仓库，然后打开浏览器粘贴后下载，如果遇到下载时速度缓慢，可以更换文本内的Gitee链接或者尝试使用移动数据改善网络连接情况")
        }
    }
}
