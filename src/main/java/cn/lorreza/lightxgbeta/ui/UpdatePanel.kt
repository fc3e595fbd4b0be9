/*
 * Builds the update settings panel in Compose: a startup-check switch with a 1–3 checks-per-day
 * choice, an update source picker with the last speed-probe result, a download mode picker, a
 * manual check button and a link to the release page. Each control holds remembered state seeded
 * from AppPreferences, and each click writes both that state and the stored preference, so the
 * screen and the saved value change together. The speed record is the only value also refreshed
 * from outside the panel, through a SharedPreferences listener that lives as long as the panel
 * stays composed.
 */
package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.update.AppPreferences
import cn.lorreza.lightxgbeta.update.AppUpdateUi
import cn.lorreza.lightxgbeta.update.UpdateNode
import cn.lorreza.lightxgbeta.update.UpdateSourceMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun UpdatePanel(repo: CampusRepository) {
    val context = LocalContext.current
    // remember reads each preference only on first composition, so a value changed elsewhere while
    // the panel is shown is not picked up, except the speed record, which the listener below
    // reloads.
    val enabledState = remember { mutableStateOf(AppPreferences.isStartupUpdateCheckEnabled(context)) }
    val checksPerDayState = remember { mutableIntStateOf(AppPreferences.getStartupUpdateChecksPerDay(context)) }
    val downloadModeState = remember { mutableIntStateOf(AppPreferences.getUpdateDownloadMode(context)) }
    val sourceModeState = remember { mutableStateOf(AppPreferences.getUpdateSourceMode(context)) }
    val speedRecordState = remember { mutableStateOf(AppPreferences.getUpdateSpeedRecord(context)) }
    // Refresh the shown speed record whenever a probe stores a new one
    DisposableEffect(context) {
        // The listener only fires if AppPreferences stores the speed record in this same
        // preferences file; keying the effect on context re-registers it when the context changes.
        val preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "update_speed_record_full_apk_v2") {
                // Changes to any other key are ignored, and the whole record is read again through
                // AppPreferences rather than taken from the changed entry.
                speedRecordState.value = AppPreferences.getUpdateSpeedRecord(context)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on disposal stops the listener from writing into state that belongs to a
        // panel no longer on screen.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    Title("版本更新", "GitHub / Gitee · V0.3.1Beta")

    SettingsFrame {
        ToggleRow(
            title = "启动时检查更新",
            description = "关闭后不主动提示普通更新，但每天联网刷新数据成功后仍会检查必要的强制更新",
            checked = enabledState.value
        ) {
            // State is set before the preference is written, so the switch moves at once even
            // though the write happens in the same click.
            enabledState.value = it
            AppPreferences.setStartupUpdateCheckEnabled(context, it)
        }
        Text("每日检查频率")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only 1, 2 and 3 are offered; if the stored count is any other number, no card shows
            // as selected until the user picks one.
            for (checks in 1..3) {
                val selected = checksPerDayState.intValue == checks
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f)
                        )
                        .border(
                            width = 1.dp,
                            color = if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                            },
                            shape = RoundedCornerShape(16.dp)
                        )
                        .clickable {
                            // Each card writes its own count, so choosing 2 stores 2 and
                            // recomposition marks that card as 已选择.
                            checksPerDayState.intValue = checks
                            AppPreferences.setStartupUpdateChecksPerDay(context, checks)
                        }
                        .padding(vertical = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("$checks 次", style = MaterialTheme.typography.titleMedium)
                    Text(
                        if (selected) "已选择" else "每天",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }

    SettingsFrame {
        Text("更新源")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One card per enum entry, each with weight 1f, so the row is split evenly and every
            // added source makes each card narrower.
            for (mode in UpdateSourceMode.entries) {
                val selected = sourceModeState.value == mode
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f)
                        )
                        .border(
                            width = 1.dp,
                            color = if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                            },
                            shape = RoundedCornerShape(16.dp)
                        )
                        .clickable {
                            sourceModeState.value = mode
                            AppPreferences.setUpdateSourceMode(context, mode)
                        }
                        .padding(vertical = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // maxLines = 1 keeps long labels from pushing one card taller than the others.
                    Text(mode.label, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                    Text(
                        when {
                            // Order matters: a selected card always reads 已选择, so the AUTO hint
                            // only shows when AUTO is not the current choice.
                            selected -> "已选择"
                            mode == UpdateSourceMode.AUTO -> "按测速记录"
                            else -> "固定下载源"
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // The explanation follows the selected source, and for a fixed source it names that
        // source's label.
        Text(
            if (sourceModeState.value == UpdateSourceMode.AUTO) {
                "首次检查或记录过期时，用完整更新包测试两源速度；连接或连续10秒收不到数据记为无法连接。每源消耗一个安装包的下载流量，文件不落盘，记录有效期一个月。移动网络自动检查暂缓测速，手动检查时可确认测速。"
            } else {
                "固定从 ${sourceModeState.value.label} 检查和下载更新，不测速，也不自动切换其他源。"
            },
            style = MaterialTheme.typography.bodySmall
        )
        // The probe result is shown only once a record exists; with no record nothing is drawn
        // here.
        speedRecordState.value?.let { record ->
            val valid = record.isValid()
            // expiresAt is read as epoch milliseconds and shown as a calendar day in the device's
            // default time zone.
            val expire = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(record.expiresAt))
            // isValid decides the suffix: a valid record shows its expiry day, an expired one says
            // it will be re-probed on the next automatic check.
            Text(
                "上次测速：GitHub ${formatProbeSpeed(record.speed(UpdateNode.GITHUB))} · Gitee ${formatProbeSpeed(record.speed(UpdateNode.GITEE))}\n" +
                    if (valid) "有效至 $expire" else "记录已过期，自动模式下次检查时重新测速",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            "自动模式仅在版本和 SHA256 一致时允许切换节点；内置下载失败会尝试另一可用源，浏览器下载由浏览器接管。",
            style = MaterialTheme.typography.bodySmall
        )
    }

    SettingsFrame {
        Text("切换更新模式")
        // Download modes are stored as plain ints, 0 for the built-in downloader and 1 for the
        // browser; any other stored number leaves both rows unselected.
        listOf(
            0 to "App内置下载器",
            1 to "浏览器下载"
        ).forEach { (mode, modeName) ->
            val selected = downloadModeState.intValue == mode
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        if (selected) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f)
                        }
                    )
                    .border(
                        width = 1.dp,
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                        },
                        shape = RoundedCornerShape(16.dp)
                    )
                    .clickable {
                        downloadModeState.intValue = mode
                        AppPreferences.setUpdateDownloadMode(context, mode)
                    }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(modeName, style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (mode == 0) "显示速度与进度 · 校验后安装" else "交给系统浏览器下载与安装",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // With onClick null the radio button only reflects the choice, and taps go to the
                // row's clickable, so the whole row is one target.
                RadioButton(selected = selected, onClick = null)
            }
        }
        Text(
            "内置下载器校验后保存到系统 Download/LightXG 并调用安装器；Android 9 需要存储权限。浏览器模式的保存位置由浏览器决定，App 无法校验该文件。移动网络下载前会询问确认。",
            style = MaterialTheme.typography.bodySmall
        )
    }

    // The check runs only when the composition's context is an Activity; with any other context
    // the click does nothing and shows no message.
    Button(
        onClick = {
            (context as? Activity)?.let { AppUpdateUi.checkForUpdate(it, true) }
        },
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsUpdatePanel.checkForUpdateText
    )

    SettingsFrame {
        SettingRow(
            title = "GitHub Release",
            description = "公开仓库仅发布安装包与版本说明"
        ) {
            // runCatching catches the failure thrown when no app can handle the view intent, so
            // the panel reports it instead of crashing.
            val opened = runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-user/LightXG/releases"))
                )
            }
            // The failure message goes through the repository, so the panel itself has no error
            // UI.
            if (opened.isFailure) repo.tell("无法打开浏览器")
        }
    }
}

/**
 * Treats the value as bytes per second, and any zero or negative value means no usable
 * measurement, giving a message instead of a number.
 */
private fun formatProbeSpeed(bytes: Long): String {
    if (bytes <= 0L) {
        return "未测得有效速度"
    }
    // Worked example: 3,145,728 bytes gives 3072.0 KB and prints 3072 KB/s; 10,485,760 bytes gives
    // 10240 KB, over the limit, and prints 10.00 MB/s.
    val kilobytes = bytes / 1024.0
    // Switch to MB/s once the speed exceeds 5000 KB/s
    return if (kilobytes > 5000.0) {
        // Exactly 5000 KB, i.e. 5,120,000 bytes, is not over the limit and still prints as 5000
        // KB/s; Locale.US keeps a dot as the decimal separator whatever the device language.
        String.format(Locale.US, "%.2f MB/s", bytes / 1048576.0)
    } else {
        String.format(Locale.US, "%.0f KB/s", kilobytes)
    }
}
