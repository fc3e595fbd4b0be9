/*
 * Shared Compose building blocks for the settings screens: a title-keyword classifier, a row of
 * radio-style option cards, a canvas-drawn line icon, a group card, a bordered frame and an
 * animated reveal area. SettingsGroup passes its title through textIconKind and hands the
 * resulting kind string to SettingsIcon, so the header icon follows the wording of the title.
 * SettingsChoiceRow holds no selection state of its own: the caller passes the selected value in
 * and updates it from onSelect. The group, frame and expansion containers all take ColumnScope
 * content and only add layout, borders or animation around it.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Picks the icon kind for a settings group from keywords in its title.
fun textIconKind(text: String): String = when {
    // The checks run top to bottom and the first hit wins, so a title containing both an account
    // keyword and a display keyword yields "account". Matching is a plain case-sensitive substring
    // test.
    text.contains("账号") || text.contains("登录") -> "account"
    text.contains("显示") || text.contains("背景") || text.contains("颜色") -> "display"
    text.contains("安全") || text.contains("隐私") -> "security"
    // Only the exact capitalised "Key" matches here, so a title containing only "key" in lower
    // case falls through to later checks or to "data".
    text.contains("Key") || text.contains("密钥") -> "key"
    text.contains("电源") || text.contains("电池") || text.contains("闹钟") -> "power"
    text.contains("权限") || text.contains("通知") -> "permission"
    text.contains("版本") || text.contains("更新") -> "version"
    text.contains("关于") -> "about"
    else -> "data"
}

/**
 * Lays out one equal-width card per (value, label) pair; selection is compared by value, and the
 * label is only shown. An empty options list produces an empty row.
 */
@Composable
fun SettingsChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, leading: (@Composable (String) -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        options.forEach { (value, label) ->
            val isSelected = selected == value
            // Both colours animate over 140 ms, so a change in selection fades the old card out
            // and the new one in, rather than switching instantly.
            val bgColor by animateColorAsState(
                targetValue = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.035f),
                animationSpec = tween(140), label = "选项底色"
            )
            val borderColor by animateColorAsState(
                targetValue = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                animationSpec = tween(140), label = "选项边缘"
            )
            val shape = RoundedCornerShape(18.dp)
            // Tapping the card that is already selected does nothing, so onSelect only fires on a
            // real change. Remembering on these keys keeps the same lambda between recompositions
            // until one of them changes.
            val onClick = remember(isSelected, onSelect, value) { { if (!isSelected) onSelect(value) } }
            // Modifier order matters here: clip comes before background and selectable, so the
            // fill and the ripple both stay inside the rounded shape. Padding comes last, so the
            // touch area includes the padding.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(bgColor)
                    .border(1.dp, borderColor, shape)
                    .selectable(selected = isSelected, role = Role.RadioButton, onClick = onClick)
                    .heightIn(min = 64.dp)
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The leading slot receives the option value, not its label, so callers can choose
                // icons by stable keys.
                leading?.invoke(value)
                Text(
                    label,
                    color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                // A small bar under the label shows the primary colour when selected and a faint
                // neutral colour otherwise.
                Box(
                    Modifier
                        .size(width = 16.dp, height = 3.dp)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                            RoundedCornerShape(2.dp)
                        )
                )
            }
        }
    }
}

/**
 * Draws a 20 dp line icon on a tinted 36 dp tile. The shapes are written in a 24×24 grid and
 * scaled to fit.
 */
@Composable
fun SettingsIcon(kind: String) {
    val color = MaterialTheme.colorScheme.primary
    Box(
        Modifier
            .size(36.dp)
            .background(color.copy(alpha = 0.09f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(20.dp)) {
            // At 20 dp on a density-2 screen, the canvas is 40 px, so sx = 40/24 ≈ 1.67 and grid
            // point (12, 7) lands at about (20, 11.7) px.
            val sx = size.width / 24f
            val sy = size.height / 24f
            // The stroke width is in grid units and is scaled with the drawing, so 1.7 becomes
            // about 2.8 px in the example above.
            val stroke = Stroke(width = 1.7f)
            // Scaling around Offset.Zero keeps the grid origin at the canvas's top-left corner;
            // scaling around another pivot would shift every shape.
            withTransform({ scale(sx, sy, pivot = Offset.Zero) }) {
                // Any kind without its own branch, including "data" from textIconKind, falls to
                // the else branch and draws the lined-page icon.
                when (kind) {
                    "account" -> { drawCircle(color, radius = 3.7f, center = Offset(12f, 7f), style = stroke); drawArc(color, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(4f, 13f), size = androidx.compose.ui.geometry.Size(16f, 14f), style = stroke) }
                    "permission" -> { drawRoundRect(color, topLeft = Offset(5f, 4f), size = androidx.compose.ui.geometry.Size(14f, 15f), cornerRadius = CornerRadius(6f), style = stroke); drawLine(color, Offset(3f, 19f), Offset(21f, 19f), strokeWidth = 1.7f); drawCircle(color, radius = 1.5f, center = Offset(12f, 22f)) }
                    "key" -> { drawCircle(color, radius = 4.5f, center = Offset(7f, 8f), style = stroke); drawLine(color, Offset(10f, 11f), Offset(21f, 21f), strokeWidth = 2f); drawLine(color, Offset(16f, 16f), Offset(19f, 13f), strokeWidth = 2f) }
                    "about" -> { drawCircle(color, radius = 10f, center = Offset(12f, 12f), style = stroke); drawCircle(color, radius = 1f, center = Offset(12f, 7f)); drawLine(color, Offset(12f, 11f), Offset(12f, 18f), strokeWidth = 2f) }
                    "power" -> { drawArc(color, startAngle = -45f, sweepAngle = 270f, useCenter = false, topLeft = Offset(3f, 4f), size = androidx.compose.ui.geometry.Size(18f, 18f), style = stroke); drawLine(color, Offset(12f, 1f), Offset(12f, 12f), strokeWidth = 2f) }
                    "version" -> { drawCircle(color, radius = 9f, center = Offset(12f, 12f), style = stroke); drawLine(color, Offset(12f, 6f), Offset(12f, 12f), strokeWidth = 1.7f); drawLine(color, Offset(12f, 12f), Offset(17f, 15f), strokeWidth = 1.7f) }
                    "security" -> { val path = androidx.compose.ui.graphics.Path().apply { moveTo(12f, 2f); lineTo(21f, 6f); lineTo(19f, 16f); lineTo(12f, 22f); lineTo(5f, 16f); lineTo(3f, 6f); close() }; drawPath(path, color, style = stroke); drawLine(color, Offset(8f, 12f), Offset(11f, 15f), strokeWidth = 1.7f); drawLine(color, Offset(11f, 15f), Offset(17f, 9f), strokeWidth = 1.7f) }
                    "display" -> { drawRoundRect(color, topLeft = Offset(3f, 3f), size = androidx.compose.ui.geometry.Size(18f, 18f), cornerRadius = CornerRadius(4f), style = stroke); drawCircle(color, radius = 3f, center = Offset(9f, 9f), style = stroke); drawLine(color, Offset(5f, 19f), Offset(14f, 11f), strokeWidth = 1.7f); drawLine(color, Offset(14f, 11f), Offset(21f, 17f), strokeWidth = 1.7f) }
                    else -> { drawRoundRect(color, topLeft = Offset(4f, 3f), size = androidx.compose.ui.geometry.Size(16f, 18f), cornerRadius = CornerRadius(3f), style = stroke); listOf(8f, 12f, 16f).forEach { y -> drawLine(color, Offset(8f, y), Offset(16f, y), strokeWidth = 1.7f) } }
                }
            }
        }
    }
}

/**
 * Wraps a settings section in a GlassCard: a header row with the keyword-chosen icon, the title,
 * an optional subtitle and an optional trailing action, then a divider, then the content spaced 12
 * dp apart.
 */
@Composable
fun SettingsGroup(title: String, subtitle: String? = null, headerAction: (@Composable () -> Unit)? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    GlassCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SettingsIcon(textIconKind(title))
            Spacer(Modifier.width(12.dp))
            // Giving the text column weight 1f takes all the remaining width, which pushes
            // headerAction to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            headerAction?.invoke()
        }
        // 16 dp of space above and below the divider separates the header from the content.
        Spacer(Modifier.height(16.dp)); HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = .1f)); Spacer(Modifier.height(16.dp)); Column(verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * Puts content in a ContentSurface with a faint 1 dp outline and 14 dp of inner padding.
 */
@Composable
fun SettingsFrame(content: @Composable ColumnScope.() -> Unit) {
    // The same shape is used for the border and the surface, so the outline follows the surface's
    // rounded corners exactly.
    val shape = RoundedCornerShape(24.dp)
    ContentSurface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f), shape),
        shape = shape
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

/**
 * Reveals or hides content when visible changes; the caller owns that flag.
 */
@Composable
fun SettingsExpansion(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Content grows down from the top over 160 ms and shrinks back upward over 120 ms. The fades
    // are shorter (90 ms in, 70 ms out), so content becomes visible quickly on entry and is gone
    // before the height finishes collapsing on exit.
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(
            animationSpec = tween(160, easing = FastOutSlowInEasing),
            expandFrom = Alignment.Top
        ) + fadeIn(animationSpec = tween(90), initialAlpha = 0f),
        exit = shrinkVertically(
            animationSpec = tween(120, easing = FastOutSlowInEasing),
            shrinkTowards = Alignment.Top
        ) + fadeOut(animationSpec = tween(70), targetAlpha = 0f)
    ) {
        // The caller's modifier is applied to this inner Column, not to AnimatedVisibility, so it
        // shapes the content itself and not the animated container.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}
