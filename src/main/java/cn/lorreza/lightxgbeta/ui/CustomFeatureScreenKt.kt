/*
 * Defines fixed-text composable lambdas as top-level values, so the same text can be passed into
 * Material3 slots without redeclaring it. The receiver type decides where each fits: ColumnScope
 * values need a Column content scope, RowScope values need a row-style slot such as button
 * content, and values with no receiver fit any plain slot.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Tells the user to enable a self-built or external Applink option in developer options first.
 */
internal val devOptionsHint: @Composable ColumnScope.() -> Unit = {
    Text(
        "请先在开发者选项开启“使用自建或外部Applink”。"
    )
}

internal val deletedHint: @Composable ColumnScope.() -> Unit = {
    Text("该功能已删除，请返回功能管理重新添加。")
}

internal val nameLabel: @Composable () -> Unit = { Text("名称（必填）") }

internal val selectAppButton: @Composable RowScope.() -> Unit = { Text("选择 App") }

internal val appPackageLabel: @Composable () -> Unit = { Text("App 包名（必填）") }

/**
 * Shows a sample package name, not a field name.
 */
internal val packageNameExample: @Composable () -> Unit = { Text("com.example.app") }

internal val appLinkLabel: @Composable () -> Unit = { Text("AppLink / URL Scheme（选填）") }

internal val selectIconButton: @Composable RowScope.() -> Unit = { Text("选择图标") }

internal val testButton: @Composable RowScope.() -> Unit = { Text("测试") }

internal val selectAppLabel: @Composable () -> Unit = { Text("选择 App") }

internal val searchHint: @Composable () -> Unit = { Text("搜索应用名称或包名") }

