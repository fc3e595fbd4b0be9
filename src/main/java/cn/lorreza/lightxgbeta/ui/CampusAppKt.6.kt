package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.lorreza.lightxgbeta.data.CampusRepository

/**
 * This file holds part of the CampusApp top-level declarations: a graphics layer
 * helper that drives the weather card's fade and slide, and the classic weather card
 * that shows current conditions and the forecast row.
 */

private fun weatherCardGraphicsLayer(
    animatable: Animatable<Float, AnimationVector1D>,
    weatherCardScope: GraphicsLayerScope,
) {
    val weatherVisible = animatable.value
    // Alpha runs from 0.65 at value 0 to 1 at value 1, so the card never fully disappears; at 0.5
    // it is 0.825.
    weatherCardScope.alpha = 0.65f + 0.35f * weatherVisible
    // Offset runs from 6dp down at value 0 to none at value 1; converting dp to pixels needs the
    // layer scope's density.
    weatherCardScope.translationY = with(weatherCardScope) { 6.dp.toPx() } * (1f - weatherVisible)
}

@Composable
private fun ClassicWeatherCard(repository: CampusRepository, onSettings: () -> Unit) {
    val weather = repository.weather
    val typography = MaterialTheme.typography
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = if (weather == null) onSettings else null,
    ) {
        Text(
            weather?.city ?: "今日天气",
            style = typography.labelLarge,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = weather?.let { "${it.temperature}°" } ?: "—°",
                fontSize = 55.sp,
                fontWeight = FontWeight.Light,
                modifier = Modifier.weight(1f),
            )
            Column(horizontalAlignment = Alignment.End) {
                Text(weather?.description ?: "设置天气 Key")
                if (weather != null) {
                    Text(weather.wind, style = typography.bodySmall)
                    Text("湿度 ${weather.humidity}%", style = typography.bodySmall)
                }
            }
        }
        if (weather != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                weather.forecast.forEach { day ->
                    Column {
                        // Only the last five characters of the date are shown; a shorter string
                        // shows whole.
                        Text(day.date.takeLast(5), style = typography.labelSmall)
                        Text(day.day, fontSize = 12.sp)
                        Text("${day.low}—${day.high}°", fontSize = 11.sp)
                    }
                }
            }
            Text(
                "发布于 ${weather.reportTime}",
                style = typography.labelSmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // The error is shown whether or not weather is present, so old data and an error can
        // appear together.
        if (repository.weatherError.isNotBlank()) {
            Text(repository.weatherError, style = typography.bodySmall)
        }
    }
}
