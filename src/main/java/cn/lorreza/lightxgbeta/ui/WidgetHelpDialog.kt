/*
 * Shows a help dialog on adding the app's home-screen widget by hand, with an optional web-search
 * button for the detected phone maker. WidgetHelpDialog reads the maker once and builds the search
 * button only when a maker is known. It then passes these to WidgetHelpContent, which lays out
 * scrollable instructions in CampusAlertDialog. The search button fills the dismiss-button slot,
 * so that slot is empty when no maker is known.
 */
package cn.lorreza.lightxgbeta.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository

// Display name of the device maker, or null when the reported value is a placeholder.
private fun deviceManufacturer(): String? {
  // orEmpty turns a null into an empty string; the value is trimmed and capped at 60 characters
  // before any comparison.
  val raw = Build.MANUFACTURER.orEmpty().trim().take(60)
  // The comparison ignores case, so "Unknown" or "N/A" also yields null.
  if (raw.lowercase() in setOf("", "unknown", "generic", "android", "null", "n/a")) return null
  val brands = mapOf(
    "xiaomi" to "小米",
    "huawei" to "华为",
    "honor" to "荣耀",
    "oppo" to "OPPO",
    "vivo" to "vivo",
    "oneplus" to "一加",
    "realme" to "真我",
    "samsung" to "三星",
    "meizu" to "魅族",
    "motorola" to "摩托罗拉",
    "lenovo" to "联想",
    "zte" to "中兴",
    "nubia" to "努比亚",
    "google" to "Google"
  )
  // Lookup ignores case: "Xiaomi" becomes "xiaomi" and shows as 小米, while an unlisted maker keeps
  // its trimmed original spelling.
  return brands[raw.lowercase()] ?: raw
}

@Composable
fun WidgetHelpDialog(repo: CampusRepository, dismiss: () -> Unit, add: () -> Unit) {
  val context = LocalContext.current
  // remember keeps the lookup from running again on recomposition.
  val brand = remember { deviceManufacturer() }
  val searchAction: (@Composable () -> Unit)? = if (brand == null) null else {
    {
      // The click lambda is rebuilt only when brand, context or repo changes.
      TextButton(onClick = remember(brand, context, repo) {
        {
          val query = "${brand}手机如何添加安卓小部件"
          // appendQueryParameter percent-encodes the Chinese query text.
          val uri = Uri.Builder().scheme("https").authority("cn.bing.com").path("/search").appendQueryParameter("q", query).build()
          // Any failure to launch, such as no activity handling the URI, is caught and the query
          // is shown through repo.tell instead.
          runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)) }.onFailure { repo.tell("无法打开浏览器，请手动搜索：$query") }
        }
      }, content = ComposableSingletonsWidgetHelpDialog.searchButtonLabel)
    }
  }
  WidgetHelpContent(manufacturer = brand, dismiss = dismiss, add = add, searchAction = searchAction)
}

@Composable
fun WidgetHelpContent(manufacturer: String?, dismiss: () -> Unit, add: () -> Unit, searchAction: (@Composable () -> Unit)?) = CampusAlertDialog(
  onDismissRequest = dismiss,
  title = ComposableSingletonsWidgetHelpDialog.dialogTitle,
  text = { Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) { Text("部分国内安卓设备制造商修改了系统的小部件添加规则。如果没有成功添加，需要手动添加，请搜索自己使用的手机制造商品牌系统如何添加安卓小部件。"); Text("以小米 MIUI 或 HyperOS 为例：\n长按桌面空白处 → 选择小部件 → 推荐 → 全部应用 → 滑到最下面找到“安卓小部件” → 点击后找到 LightXG 的小部件。"); Text("除了查看寝室用电的小部件，还可以添加直接进入数字信工的快捷按钮。"); Text("不同系统版本的入口可能有所变化。", style = MaterialTheme.typography.bodySmall); if (manufacturer != null) { Text("识别到的制造商：$manufacturer", style = MaterialTheme.typography.labelSmall) } } },
  confirmButton = { TextButton(onClick = add, content = ComposableSingletonsWidgetHelpDialog.confirmButtonLabel) },
  dismissButton = searchAction
)
