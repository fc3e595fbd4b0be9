/*
 * Provides a translucent rounded container and a dialog built on it. ContentSurface draws its own
 * fill and a thin border behind its children. The container opacity comes from the
 * LocalContentModuleOpacity composition local unless a caller passes one. CampusAlertDialog places
 * a ContentSurface inside inset-aware, height-limited bounds, stacks title, text and buttons in a
 * scrolling column, and aligns the buttons to the end.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs

/**
 * Default container opacity, read by ContentSurface when the caller passes none; a parent can
 * change it for a subtree with CompositionLocalProvider.
 */
val LocalContentModuleOpacity = compositionLocalOf { 0.72f }

@Composable
fun ContentSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(28.dp),
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    opacity: Float = LocalContentModuleOpacity.current,
    clipContent: Boolean = true,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // 非有限值（NaN、无穷）回退为默认透明度 0.72。
    val opacity = if (abs(opacity) <= Float.MAX_VALUE) opacity.coerceIn(0f, 1f) else 0.72f

    // The border fades along with the fill: at the default 0.72 its alpha is 0.08 × 0.72 = 0.0576,
    // and at opacity 0 it disappears.
    val borderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f * opacity)
    // The clip comes before the drawing and the clickable, so when clipContent is true the fill,
    // border, ripple and children are all cut to the shape.
    val surfaceModifier = modifier
        .then(if (clipContent) Modifier.clip(shape) else Modifier)
        .drawWithCache {
            // The outline is cached and rebuilt only when the size or layout direction changes,
            // not on every draw.
            val outline = shape.createOutline(size, layoutDirection, this)
            val borderWidth = 1.dp.toPx()
            onDrawBehind {
                // 容器tou明度只淡化容器自身，不应用到nei容、波纹或禁用态效果。
                drawOutline(
                    outline = outline,
                    color = color.copy(alpha = color.alpha * opacity)
                )
                // The stroke is centred on the outline edge, so when clipping is on only its inner
                // half is visible.
                drawOutline(
                    outline = outline,
                    color = borderColor,
                    style = Stroke(width = borderWidth)
                )
            }
        }
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)

    Box(
        modifier = surfaceModifier
    ) {
        // 容器tou明度是装饰层属性，不应向nei容传导，否则会影响 Button 等控件的禁用色与波纹反馈。
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

/**
 * The opt-in is needed because BasicAlertDialog is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampusAlertDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null
) {
    // Setting decorFitsSystemWindows to false lets the dialog window extend under the system bars;
    // the insets padding below then keeps the card clear of them and of the keyboard.
    BasicAlertDialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(decorFitsSystemWindows = false)
    ) {
        DeveloperDialogWatermark()
        BoxWithConstraints(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.ime))
        ) {
            // Capping the surface at maxHeight makes long content scroll inside the Column instead
            // of running past the screen.
            ContentSurface(modifier = Modifier.fillMaxWidth().heightIn(max = maxHeight)) {
                // Scroll is applied before padding, so the 24 dp padding scrolls together with the
                // content.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    ProvideTextStyle(
                        MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold)
                    ) { title() }

                    ProvideTextStyle(MaterialTheme.typography.bodyMedium) { text() }

                    // 按钮右对齐，空间不足时自动换行。
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The dismiss button is emitted first, so the confirm button ends up at
                        // the trailing edge.
                        if (dismissButton != null) dismissButton()
                        confirmButton()
                    }
                }
            }
        }
    }
}
