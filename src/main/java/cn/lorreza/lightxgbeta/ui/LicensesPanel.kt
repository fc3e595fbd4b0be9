/*
 * Shows a scrolling list of third-party components, each with its license identifier, a button
 * that opens its source address and a button that picks a license text bundled in the app's
 * assets. Picking a text sets one shared state value. That value makes a dialog read the chosen
 * asset and show it, and closing the dialog clears it. Below the list, a dependency listing is
 * read once from the assets and shown in small type.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun LicensesPanel() {
    val context = LocalContext.current
    // Each Triple is name, source address and license identifier; the last two drive the buttons
    // below.
    val items = listOf(
        Triple("AndroidX / Compose / Material（含图标）", "https://android.googlesource.com/platform/frameworks/support", "Apache-2.0"),
        Triple("Google Material Design Icons · 自定义快捷功能矢量图标", "https://github.com/google/material-design-icons", "Apache-2.0"),
        Triple("Kotlin 标准库", "https://github.com/JetBrains/kotlin", "Apache-2.0"),
        Triple("Kotlin Coroutines", "https://github.com/Kotlin/kotlinx.coroutines", "Apache-2.0"),
        Triple("Kotlin Serialization", "https://github.com/Kotlin/kotlinx.serialization", "Apache-2.0"),
        Triple("JetBrains Java Annotations", "https://github.com/JetBrains/java-annotations", "Apache-2.0"),
        Triple("Guava ListenableFuture", "https://github.com/google/guava", "Apache-2.0"),
        Triple("JSpecify", "https://github.com/jspecify/jspecify", "Apache-2.0"),
        Triple("CommonMark Java 与 GFM Tables · 0.24.0", "https://github.com/commonmark/commonmark-java", "BSD-2-Clause"),
        Triple("jsoup · 1.21.2 · 学习通列表读取", "https://jsoup.org/", "MIT"),
        Triple("ELMOSpace 更新管理与下载代码（已适配包名、仓库和网络层）", "https://git.example/ELMOSpace", "Apache-2.0")
    )
    // Null means no dialog is open; otherwise it holds a file name under the third_party asset
    // folder.
    var licenseName by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Title("开源代码信息", "来源与许可证")
        items.forEach { (name, url, license) ->
            SettingsFrame {
                Text(name); Text(license)
                // Wrapping the launch in runCatching keeps a missing handler for the view intent
                // from crashing the panel.
                TextButton({ runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }) { Text("访问来源") }
                // The first match wins. An MIT entry opens the jsoup text, and a name starting
                // "Google Material" opens the icons text. BSD-2-Clause opens the CommonMark text,
                // and every other Apache-2.0 entry shares the ELMOSpace Apache file.
                TextButton({ licenseName = if (license == "MIT") "Jsoup-LICENSE.txt" else if (name.startsWith("Google Material")) "MaterialIcons-LICENSE.txt" else if (license == "BSD-2-Clause") "CommonMark-LICENSE.txt" else "ELMOSpace-Apache-2.0.txt" }) { Text("查看许可证") }
                if (name.startsWith("Google Material")) TextButton({ licenseName = "MaterialIcons-NOTICE.txt" }) { Text("查看声明") }
            }
        }
        Text("构建组件：Compose BOM 2024.09.00；AndroidX Core 1.18.0、Activity 1.11.0、Lifecycle 2.9.4；Kotlin 2.2.10。具体传递依赖由 Gradle 解析，随下方清单列出。")
        // If the asset can't be read, an empty string is shown instead; remember keeps the read to
        // the first composition.
        val dependencies = remember { runCatching { context.assets.open("third_party/dependencies.txt").bufferedReader().use { it.readText() } }.getOrDefault("") }
        Text(dependencies, style = MaterialTheme.typography.bodySmall)
    }
    licenseName?.let { file ->
        val text = remember(file) { context.assets.open("third_party/$file").bufferedReader().use { it.readText() } }
        CampusAlertDialog({ licenseName = null }, {}, { Text(text, modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState())) }, { TextButton({ licenseName = null }) { Text("关闭") } })
    }
}
