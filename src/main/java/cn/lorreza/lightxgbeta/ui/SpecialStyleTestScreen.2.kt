package cn.lorreza.lightxgbeta.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.lorreza.lightxgbeta.update.Announcement
import cn.lorreza.lightxgbeta.update.AnnouncementButton

private val specialStyleNames = listOf(
    "自我推广免责声明",
    "自定义应用免责声明 · 新增",
    "自定义应用免责声明 · 修改",
    "自定义应用免责声明 · 列表",
    "自定义应用免责声明 · 危险",
    "自定义应用管理免责声明",
    "应用管理风险确认",
    "关于说明",
    "撤销说明",
    "撤销确认",
    "公告详情",
    "桌面组件说明",
)

private val guideStyleNames = listOf(
    "快速开始", "权限准备", "后台说明", "自启动说明", "启动二维码", "首次完成",
)

@Composable
fun SpecialStyleTestScreen(enabled: Boolean, backgroundPath: String, backgroundCrop: Float, dark: Boolean) {
    // Without developer mode the screen shows only the hint and returns early, so no selection
    // state or toast helper is created.
    if (!enabled) { Text("请先开启开发者模式"); return }
    var selected by remember { mutableStateOf<Int?>(null) }
    val context = LocalContext.current

    // Preview actions only show a toast instead of performing them
    fun simulate(message: String) {
        // Short toast only. Previewed buttons report their label and perform no real action.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Title("特殊界面样式测试")
        Text("仅预览，使用虚构示例。不联网、不写入数据、不复制到剪贴板、不启动其他应用，也不消耗真实首次提示记录。", style = MaterialTheme.typography.bodySmall)

        Text("特殊弹窗 · ${specialStyleNames.size} 类", fontWeight = FontWeight.SemiBold)
        specialStyleNames.forEachIndexed { index, name ->
            GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) { TextButton(onClick = { selected = index }) { Text(name) } }
        }

        Text("新用户引导 · 6 个步骤", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
        guideStyleNames.forEachIndexed { index, name ->
            GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) { TextButton(onClick = { selected = 100 + index }) { Text(name) } }
        }

        Spacer(Modifier.height(32.dp))
    }

    // A non-null selected index means one preview dialog is open. Every dismiss path sets it back
    // to null.
    selected?.let { i ->
        key(i) {
            // Branch order matters: the guide range is tested before the fixed numbers. For
            // example, 103 opens guide step 3 and never reaches the numeric cases.
            when {
                // Guide buttons store 100 + position, so subtracting 100 gives back 0..5 for
                // guideStyleNames.
                i >= 100 -> GuideStylePreview(i - 100, backgroundPath, backgroundCrop, dark, { selected = null }) { simulate(it) }
                // Only these numbers use NativeStylePreview. Any number not matched by a later
                // branch falls through to CopiedSpecialDialog.
                i in listOf(11, 22, 23, 24, 25, 50, 51) -> NativeStylePreview(i, { selected = null }, { selected = it }) { simulate(it) }
                i == 1 -> SelfPromotionDialog(onOpenLegacy = { selected = null }, onDismiss = { selected = null }, onOpenGithub = { simulate("GitHub"); selected = null })
                // onAccept only shows a toast and leaves selected set, so this preview stays open
                // after accepting.
                i == 6 -> AppDisclaimerDialog(refreshing = false, onRefresh = { simulate("检测更新"); selected = null }, onDecline = { selected = null }, onAccept = { simulate("我已阅读并同意") })
                // onConfirm returns true after closing the preview.
                i == 8 -> RevokeDisclaimerContent(onDismiss = { selected = null }, onConfirm = { simulate("撤销"); selected = null; true }, onDecline = {})
                i == 26 -> {
                    val item = Announcement(
                        id = 1L, pinned = true, key = "preview-only", title = "欢迎体验新功能",
                        content = "这是一条样式测试公告。\n\n正文较长时可以滚动查看，底部按钮保持可见。所有操作都只模拟，不会写入阅读记录或执行跳转。",
                        publishedAt = "2020-01-01T00:00:00+08:00", activeUntil = "2099-01-01T00:00:00+08:00",
                        buttons = listOf(
                            AnnouncementButton("稍后再看", "dismiss"),
                            AnnouncementButton("查看教程", "open_page", "help:app-icons"),
                            AnnouncementButton("去设置", "open_page", "display"),
                        ),
                    )
                    // The fixed sample is passed as unread, and every button action shows the same
                    // toast and closes the dialog.
                    AnnouncementDialog(item, read = false, onDismiss = { selected = null }, onAction = { simulate("公告按钮"); selected = null })
                }
                i == 15 -> WidgetHelpContent(rom = "小米", onDismiss = { selected = null }, onLearnMore = { simulate("了解更多"); selected = null }) { Button({ simulate("示例按钮") }, wallpaper = rememberGlassAtlases(false)) { Text("示例按钮") } }
                else -> CopiedSpecialDialog(i, { selected = null }, { selected = it }) { simulate(it) }
            }
        }
    }
}

@Composable
private fun NativeStylePreview(index: Int, onDismiss: () -> Unit, onAction: (Int) -> Unit, onSimulate: (String) -> Unit) {
    // Only 11 and 33 get a non-opaque title. The same flag drives dangerDismiss below, so those
    // two also get the danger-styled dismiss.
    val opaque = index != 11 && index != 33
    GlassDialog(onDismissRequest = onDismiss, title = when (index) {
        11 -> "新建中转应用"; 22 -> "删除中转应用"; 23 -> "检测到管理操作"; 24 -> "直接桥接风险"; 25 -> "确认大规模操作"; 50 -> "通知监听权限"; 51 -> "切换中转应用关联"
        else -> null
    }, opaqueTitle = opaque, titleText = {
        if (index == 11) Text("选择被管理的应用", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    }, text = {
        Text(when (index) {
            11 -> "选择关联应用：点选一个被管理应用作为关联基准；新建中转应用会自动跟随它的静默分组、隐藏关联和其它选定状态。\n\n示例应用 A（com.example.aurora）\n示例应用 B（com.example.nova）"
            22 -> "启用中转应用后，\u201c示例应用 C\u201d的通知和最近记录将自动跳转到它。此操作属于应用管理行为，需要确认。"
            23 -> "启动前台服务后会增加资源占用，也会把本地环境状态写入 SharedPreferences：可能被该系统归档到本机 hardware 目录。\n\n可能触发的物理设备标识\n• serialno\n• ro.serialno\n• gsm.sn1\n• rild.iccid.sim1\n• gsm.sim.subscriberid1\n• gsm.sim.unique_device_id\n• gsm.sim.imei1\n• ril.iccid1"
            24 -> "此操作属于应用管理行为，开启前需要确认风险。\n\n来源应用与消息桥接：来源通知和消息桥接不会再自动检测前台应用。动态规则、静默分组和消息桥接会运行在来源应用自己的通知处理进程中。"
            25 -> "示例应用 C 包含 87 条待处理记录，本次将处理 40 条，单批最多处理 80 条。\n\n此操作会批量发送本地通知或停止服务，涉及大量应用/消息。可以调整显示和批量大小；确认前会要求输入确认词。"
            50 -> "未开启时，动态转发、消息桥接、自动跳转、清除通知和静默分组会经过通知监听器；当前应用仍会检测前台应用以送达气泡。"
            51 -> "按照\u201c了解风险\u201d的用户反馈，默认状态下中转应用只跟随被绑定应用通知，不跟随前台应用；开启后更容易在打游戏、看视频等全屏场景误触发通知，可能带来较大的恶性 bug、用户体验不佳或应用被停用的风险，不建议开启。确认开启吗？"
            33 -> "删除选中的 12 项？"
            else -> ""
        })
    }, dismissButton = {
        Button(onClick = onDismiss, wallpaper = wallpaper) {
            // 23 is checked before the when. The else label "删除" covers 22 and 33.
            Text(
                if (index == 23) "本机模拟已启用" else when (index) { 11 -> "取消"; 24 -> "不绑定并保存"; 50 -> "启用"; 51 -> "切换"; 25 -> "确认处理"; else -> "删除" },
                color = when (index) {
                    // These three indices draw the dismiss label in the error color.
                    24, 25, 33 -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }, confirmButton = { when (index) {
        11 -> Button(onClick = { onSimulate("bound") }) { Text("绑定所有选中项") }
        // 22 and 33 have no confirm button; dismiss is their only action.
        22, 33 -> Unit
        23 -> Button(onClick = { onSimulate("模拟获取一次数据") }) { Text("模拟获取一次数据") }
        24, 51 -> Button(onClick = { onSimulate("safe") }) { Text("使用安全方式") }
        50 -> Button(onClick = { onSimulate("native") }, wallpaper = wallpaper) { Text("打开系统授权", color = MaterialTheme.colorScheme.onPrimary) }
        else -> Button(onClick = { onSimulate("risk") }) { Text("使用风险方式") }
    } }, dangerDismiss = !opaque)
}

@Suppress("UNUSED_EXPRESSION")
@Composable
private fun CopiedSpecialDialog(index: Int, onDismiss: () -> Unit, onAction: (Int) -> Unit, onSimulate: (String) -> Unit) {
    // Confirm callbacks pass the dialog's own number to onAction. That sets selected to the same
    // value, so 29 or 34 stays on the same preview.
    when (index) {
        16 -> Dialog(onDismiss) { Text("免责声明内容") }
        17 -> Dialog(onDismiss) { Text("使用说明内容") }
        18 -> Dialog(onDismiss) { Text("更新日志内容") }
        19 -> AlertDialog(onDismiss, { Button(onDismiss) { Text("知道了") } }, title = { Text("关于") }, text = { Text("关于内容") })
        20 -> GlassDialog(onDismiss, title = "", showTitle = false, showTopActions = true, wallpaper = wallpaper, topActions = { Text("≡", Modifier.clickable {}); Text("X", Modifier.clickable(onClick = onDismiss)) }) {
            Column { Text("7.0.3", color = MaterialTheme.colorScheme.primary); Text("更新日志", style = MaterialTheme.typography.titleMedium) }
        }
        27 -> GlassDialog(onDismiss, title = "示例应用", wallpaper = wallpaper) { Text("请在设置页进行管理") }
        29 -> GlassDialog(onDismiss, title = "绑定全部选中应用", wallpaper = wallpaper, text = { Text("将全部完成下列绑定：\n\n• 绑定 2 个应用\n• 默认转发 2 个应用") },
            confirmButton = { Button(onClick = { onAction(29) }, wallpaper = wallpaper) { Text("绑定", color = MaterialTheme.colorScheme.onSurface) } }, dismissButton = { Button(onClick = onDismiss, wallpaper = wallpaper) { Text("取消", color = MaterialTheme.colorScheme.onSurface) } }) {}
        30 -> Dialog(onDismiss) { GlassCard { Column { Text("选择服务类型"); Text("从以下服务中选择默认转发："); Text("LightX 测试代理"); Box(Modifier.fillMaxWidth().height(46.dp)) { TextButton(onDismiss, Modifier.align(Alignment.CenterEnd)) { Text("取消") } } } } }
        // Min and max are both 450dp, which gives the grid's weight(1f) a bounded height. Nine
        // items in three fixed columns make three square rows.
        31 -> GlassDialog(onDismiss, menuMaxHeight = 450.dp, menuMinHeight = 450.dp, title = "选择图片", wallpaper = wallpaper, text = {
            LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(9) { Box(Modifier.aspectRatio(1f).clip(MaterialTheme.shapes.small).background(MaterialTheme.colorScheme.surface), contentAlignment = Alignment.Center) { Text("预览") } } }
        }, confirmButton = { Button(onClick = onDismiss, wallpaper = wallpaper) { Text("确认选择", color = MaterialTheme.colorScheme.onSurface) } }, dismissButton = { Button(onClick = onDismiss, wallpaper = wallpaper) { Text("取消", color = MaterialTheme.colorScheme.onSurface) } }) {}
        // The editor gets an empty image path and no crop, and its simulated actions go to the
        // toast helper.
        32 -> GlassDialog(onDismiss, title = "编辑图片显示", bodyHeight = 420.dp, wallpaper = wallpaper, topActions = {}, text = { BackgroundEditor("", null, onImageChange = {}, onCropChange = {}, onSelectWallpaper = {}, onSimulate = onSimulate) },
            dismissButton = { Button(onClick = onDismiss, wallpaper = wallpaper) { Text("取消", color = MaterialTheme.colorScheme.onSurface) } }) {}
        34 -> RiskConfirmationDialog("危险提示", "示例：极高风险功能。\n\n此操作需要二次确认。", onDismiss, { onAction(34) }, actionDanger = true)
        // Width is capped at 92% of the available width.
        35 -> GlassDialog(onDismiss, Modifier.fillMaxWidth(0.92f), title = "添加过滤条件", wallpaper = wallpaper, topActions = { Text("X", Modifier.clickable(onClick = onDismiss)) }, text = {
            Column { FilterPreviewChip("包名", false); FilterPreviewChip("标题", false); FilterPreviewChip("动作意图", true); Column(Modifier.height(250.dp).verticalScroll(rememberScrollState())) { repeat(20) { Text("示例动作意图 ${it + 1}"); Text("测试分类") } } }
        }) {}
        36 -> RiskConfirmationDialog(
            title = "静默隐藏中转应用",
            message = "隐藏本应用将灭屏一分钟，避免错误操作。",
            confirmText = "确定灭屏",
            onDismiss = onDismiss,
            onConfirm = { onAction(36) },
            opaqueTitle = false,
        )
        37 -> RiskConfirmationDialog(
            title = "移除中转应用关联",
            message = "确定移除该\u201c示例应用 A（com.example.aurora）\u201d的中转应用关联？",
            confirmText = "移除",
            onDismiss = onDismiss,
            onConfirm = { onAction(37) },
            actionDanger = true,
        )
        38 -> RiskConfirmationDialog(
            title = "清空剪贴板",
            message = "示例：清空前建议保存需要保留的内容。\n\n此操作会修改设置、账号或剪贴状态，需要确认后继续。",
            onDismiss = onDismiss,
            onConfirm = { onAction(38) },
        )
        39 -> RiskConfirmationDialog(
            title = "录入短信",
            message = "确定将\u201c示例接口\u201d的最近 50 条短信改写入应用本地数据库？",
            confirmText = "录入",
            onDismiss = onDismiss,
            onConfirm = { onAction(39) },
        )
        40 -> RiskConfirmationDialog(
            title = "删除代理",
            message = "确定删除\u201c默认代理\u201d？",
            onDismiss = onDismiss,
            onConfirm = { onAction(40) },
            actionDanger = true,
        )
        41 -> RiskConfirmationDialog(
            title = "清除数据",
            message = "确定清除展示数据？此操作会修改设置、账号或剪贴状态，需要确认后继续。",
            onDismiss = onDismiss,
            onConfirm = { onAction(41) },
            destructive = true,
        )
        42 -> RiskConfirmationDialog(
            title = "备份已生成",
            message = "是否发送到指定邮箱？",
            confirmText = "发送",
            onDismiss = onDismiss,
            onConfirm = { onAction(42) },
        )
        49 -> RiskConfirmationDialog(
            title = "停用应用",
            message = "确定停用\u201c示例应用 B\u201d？\n停用后将不再处理其通知和音频事件。",
            onDismiss = onDismiss,
            onConfirm = { onAction(49) },
            confirmVariant = ButtonVariant.Ghost,
            destructive = true,
        )
        else -> {
            // Confirming here calls onAction(26), which switches the screen to the announcement
            // preview instead of reopening this dialog.
            RiskConfirmationDialog("国内链接风险", "开启后，本应用检测到在该链接打开时，将自动跳转到外部浏览器打开（如 QQ 浏览器），绕过应用内\u201c长按识图\u201d与\u201c微信内置浏览器静默支付\u201d等限制。\n\n以下链接将自动外跳：\n• 淘宝\n• 天猫\n• 拼多多\n• 京东\n\n仅在上述国内链接打开时生效，其他链接始终在应用内打开。", onDismiss, { onAction(26) }, opaqueTitle = false)
        }
    }
}
