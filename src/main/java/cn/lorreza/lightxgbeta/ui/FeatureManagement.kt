package cn.lorreza.lightxgbeta.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.navigation.CampusFeature

import kotlinx.coroutines.Job

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty range, so the !! is never reached.
 */
fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
fun JSONArray?.stringsObjects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

/**
 * Unparsable lifeState falls back to an empty object.
 */
fun life(p: Preferences): LifeConfig = LifeConfig(runCatching { JSONObject(p.lifeState) }.getOrNull() ?: JSONObject(), p.developerMode)

/**
 * Edits the state from the snapshot given to update, and stores the mutated JSON back.
 */
fun changeLife(repo: CampusRepository, action: (JSONObject) -> Unit): Job = repo.update { p ->
    val root = life(p).json; action(root); p.copy(lifeState = root.toString())
}

fun openCustom(context: Context, repo: CampusRepository, id: String) {
    val life = life(repo.preferences)
    if (!life.enabled) return repo.tell("自建 AppLink 功能已关闭")
    val feature = life.custom.firstOrNull { it.id == id } ?: return repo.tell("功能已删除")
    launchCustom(context, repo, feature)
}

fun launchCustom(context: Context, repo: CampusRepository, f: CampusFeature) = try {
    // Without a link, packageName must be set. A null one throws and ends in the generic catch.
    val intent = if (f.link == null) context.packageManager.getLaunchIntentForPackage(f.packageName!!) else
        Intent(Intent.ACTION_VIEW, Uri.parse(f.link)).setPackage(f.packageName)
    if (intent == null) repo.tell("对应的 App 未安装或没有可启动入口")
    else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
} catch (_: ActivityNotFoundException) {
    repo.tell("对应的 App 未安装或不支持该链接")
} catch (_: Exception) {
    // Placed after ActivityNotFoundException, which is a subclass of Exception.
    repo.tell("对应的 App 无法打开该功能")
}

@Composable
fun FeatureIcon(f: CampusFeature, modifier: Modifier = Modifier.size(28.dp)) {
    CustomFeatureIcon(f.symbol, null, modifier)
}

// Picks the largest font size (between minFontSize and maxFontSize) at which every text
// fits on a single line within availableWidth.
@Composable
private fun rememberCommonTitleStyle(
    texts: List<String>,
    availableWidth: Int,
    maxFontSize: TextUnit = 18.sp,
    minFontSize: TextUnit = 1.sp
): TextStyle {
    val baseStyle = LocalTextStyle.current
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(texts, density, baseStyle, measurer, availableWidth, maxFontSize, minFontSize) {
        // Keeps a one-pixel margin. Letter spacing is zeroed to match the returned style.
        fun fits(fontSize: Float): Boolean = texts.all { text ->
            measurer.measure(
                text = AnnotatedString(text),
                style = baseStyle.copy(
                    fontSize = fontSize.sp,
                    letterSpacing = 0.sp
                ),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            ).size.width <= availableWidth - 1
        }

        // A width of 1 or less is returned at the maximum size, because fits() would reject every
        // size there.
        val micro = if (availableWidth <= 1 || fits(maxFontSize.value)) {
            maxFontSize
        } else {
            val floor = minFontSize.value
            if (fits(floor)) {
                // Binary search between the fitting minimum and the non-fitting maximum.
                var low = floor
                var high = maxFontSize.value
                // Each round halves the interval while keeping low as a size that fits. With the
                // defaults, 17sp shrinks to about 0.004sp after 12 rounds.
                repeat(12) {
                    val probe = (low + high) / 2f
                    if (fits(probe)) low = probe else high = probe
                }
                low.sp
            } else {
                // Even the minimum overflows here, so the text is clipped.
                minFontSize
            }
        }

        // Line height is 1.2 times the font size, e.g. 15sp gives 18sp.
        baseStyle.copy(
            fontSize = micro,
            lineHeight = (micro.value * 1.20f).sp,
            letterSpacing = 0.sp
        )
    }
}
