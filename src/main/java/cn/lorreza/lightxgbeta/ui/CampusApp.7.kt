package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Forecast
import cn.lorreza.lightxgbeta.domain.Weather

// Content block of the weather card: the faded icon backdrop, the current city and temperature,
// the wind and humidity line, and the three-day forecast list.
@Composable
internal fun ColumnScope.weatherCardContent(
    iconRes: Int?,
    alpha: Float,
    scheme: ColorScheme,
    weather: Weather?,
    typography: Typography,
    secondaryColor: Color,
    repository: CampusRepository,
    animatable: Animatable<Float, AnimationVector1D>,
    today: String,
    forecasts: List<Forecast>
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The icon and the surface scrim both scale with alpha, so they fade together. At alpha 1
        // the icon draws at 0.85 and the scrim at 0.37.
        if (iconRes != null) {
            Image(
                painterResource(iconRes),
                null,
                Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.85f * alpha
            )
            Box(Modifier.matchParentSize().background(scheme.surface.copy(alpha = alpha * 0.37f)))
        }
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            // The IntrinsicSize.Min height, together with fillMaxHeight on both columns, gives the
            // two columns the same height, so the weighted children can share the leftover space.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .graphicsLayer { weatherCardGraphicsLayer(animatable, this) },
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        weather?.let { "${it.city}•${it.description}" } ?: "今日天气",
                        fontWeight = FontWeight.SemiBold,
                        style = typography.titleSmall
                    )
                    // BasicText does not pick up LocalContentColor by itself, so the color is read
                    // here and passed through the style.
                    val temperatureColor = LocalContentColor.current
                    // The weight lets the temperature take whatever height remains between the
                    // title and the bottom lines.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // Auto-sizing picks the largest size from 24 to 132 sp, in 1 sp steps,
                        // that fits on one line. The line height is unset so a fixed displayLarge
                        // line height cannot clip the larger sizes.
                        BasicText(
                            text = weather?.let { "${it.temperature}°" } ?: "—°",
                            maxLines = 1,
                            softWrap = false,
                            autoSize = TextAutoSize.StepBased(
                                minFontSize = 24.sp,
                                maxFontSize = 132.sp,
                                stepSize = 1.sp
                            ),
                            style = typography.displayLarge.copy(
                                color = temperatureColor,
                                fontSize = 80.sp,
                                fontWeight = FontWeight.Light,
                                lineHeight = TextUnit.Unspecified
                            )
                        )
                    }
                    if (weather != null) {
                        // The text before "风" picks the arrow, which points the way the wind blows
                        // toward; for example "东南风 3级" becomes "东南↖3级". Any direction not listed
                        // leaves the wind string shown unchanged.
                        val directionCode = weather.wind.substringBefore("风")
                        val arrow = when (directionCode) {
                            "北" -> "↓"
                            "南" -> "↑"
                            "东" -> "←"
                            "西" -> "→"
                            "东南" -> "↖"
                            "西南" -> "↗"
                            "东北" -> "↙"
                            "西北" -> "↘"
                            else -> ""
                        }
                        val windLabel = if (arrow.isEmpty()) {
                            weather.wind
                        } else {
                            directionCode + arrow + weather.wind.substringAfter("风").trim()
                        }
                        Text(
                            "$windLabel•💧${weather.humidity}%",
                            maxLines = 1,
                            style = typography.bodySmall,
                            color = secondaryColor
                        )
                        // Today's high and low show only if a forecast date exactly equals today;
                        // otherwise the line is left out.
                        weather.forecast.firstOrNull { it.date == today }?.let {
                            Text(
                                "最高 ${it.high}° · 最低 ${it.low}°",
                                style = typography.labelSmall
                            )
                        }
                    } else {
                        // With no weather data, the card asks for a weather key to be set.
                        Text("设置天气 Key", style = typography.titleMedium)
                    }
                }
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("未来三天", fontWeight = FontWeight.SemiBold, style = typography.titleSmall)
                    if (forecasts.isEmpty()) Text("暂无预报", style = typography.bodySmall, color = secondaryColor)
                    forecasts.forEachIndexed { index, f ->
                        if (index == forecasts.lastIndex) Spacer(Modifier.weight(1f))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    scheme.surface.copy(alpha = alpha * 0.54f),
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Only the last five characters of the date are kept, which is the
                            // month and day of a yyyy-MM-dd string.
                            Text(f.date.takeLast(5), color = secondaryColor, style = typography.labelSmall)
                            Text("${f.day} · ${f.low}—${f.high}°", style = typography.labelMedium)
                        }
                    }
                }
            }
            weather?.let { Text("发布于 ${it.reportTime}", Modifier.padding(top = 8.dp), style = typography.labelSmall, color = secondaryColor) }
            // The error shows even while earlier weather data is still displayed.
            if (repository.weatherError.isNotBlank()) {
                Text(repository.weatherError, Modifier.padding(top = 4.dp), style = typography.bodySmall)
            }
        }
    }
}
