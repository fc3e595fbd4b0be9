/*
 * Switches the launcher icon between activity aliases, and waits to do so until every activity has
 * left the screen and a grace period has passed. install registers lifecycle callbacks that feed
 * BackgroundIconWindow. request stores a target supplier and a failure callback. schedule then
 * posts switchRunnable on the main handler after the remaining wait. While time remains, the
 * runnable re-posts itself. When the wait is over, it calls the supplier once, enables that alias
 * and disables the others. All scheduling state is used on the main thread, and request moves
 * there when called from another thread.
 */
package cn.lorreza.lightxgbeta.launcher

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.Weather
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * 统一管理应用图标（Activity alias）的切换；切换推迟到应用退到后台并经过等待窗口之后。
 */
object AppIconManager {
    /**
     * alias() builds each component name as the package name plus ".launcher." plus this suffix;
     * image is the drawable decoded for the notification picture.
     */
    enum class Variant(val alias: String, val image: Int) {
        DARK("DarkLauncher", R.drawable.lightxg_icon),
        LIGHT("LightLauncher", R.drawable.lightxg_icon_light),
        RAIN("RainLauncher", R.drawable.lightxg_icon_rain)
    }

    /**
     * The night range crosses midnight, so checks use "at or after start OR before end" instead of
     * one interval.
     */
    private val nightStart = LocalTime.of(19, 0)
    private val nightEnd = LocalTime.of(6, 0)
    private val handler = Handler(Looper.getMainLooper())
    private val window = BackgroundIconWindow()
    private var app: Application? = null
    private var installed = false
    /**
     * The supplier is called only when the switch runs, so the variant reflects conditions at that
     * moment. It is cleared after use, so one request leads to at most one switch.
     */
    private var desired: (() -> Variant?)? = null
    private var failed: (() -> Unit)? = null
    // 缓存当前 Variant 的解码结果，系统图标不变时不重复解码 PNG。
    private var notificationImage: Pair<Variant, Bitmap>? = null

    private val switchRunnable = object : Runnable {
        override fun run() {
            if (desired == null) return
            // Null means an activity is visible again; the runnable stops, and the next leave
            // schedules it again.
            val delay = window.remaining(SystemClock.elapsedRealtime()) ?: return
            if (delay > 0) { handler.postDelayed(this, delay); return }
            // desired is cleared before applying, so a failed apply is not retried until request
            // is called again.
            val selected = desired?.invoke(); desired = null
            // failed runs only when applyVariant returns false; if app is null, neither the switch
            // nor the callback runs.
            if (selected != null && app?.let { applyVariant(it, selected) } == false) failed?.invoke()
        }
    }

    fun install(application: Application) {
        // Stops a second call from registering a duplicate set of callbacks.
        if (installed) return
        installed = true
        app = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Any activity coming up cancels a pending switch, so the icon does not change while
            // the app is in front.
            private fun enter(activity: Activity) { window.enter(activity); handler.removeCallbacks(switchRunnable) }
            private fun leave(activity: Activity) {
                window.leave(activity, SystemClock.elapsedRealtime())
                schedule()
            }
            // Created, started and resumed all add the same activity to a set, so repeated enters
            // are harmless.
            override fun onActivityCreated(activity: Activity, state: Bundle?) = enter(activity)
            override fun onActivityStarted(activity: Activity) = enter(activity)
            override fun onActivityResumed(activity: Activity) = enter(activity)
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) = leave(activity)
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            // After stop, destroy finds the activity already removed and the window ignores it;
            // schedule only re-posts using the existing background start time.
            override fun onActivityDestroyed(activity: Activity) = leave(activity)
        })
    }

    fun request(variant: () -> Variant?, failed: () -> Unit) {
        // Posts the same call to the main looper, so desired, failed and the handler callbacks are
        // only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { request(variant, failed) }; return }
        desired = variant
        this.failed = failed
        schedule()
    }

    private fun schedule() {
        handler.removeCallbacks(switchRunnable)
        if (!installed || desired == null) return
        // Nothing is posted while an activity is visible. If no leave was recorded yet, remaining
        // starts the grace period now.
        handler.postDelayed(switchRunnable, window.remaining(SystemClock.elapsedRealtime()) ?: return)
    }

    // 天气数据在 5 分钟的时钟偏差到 6 小时之内视为有效。
    fun weatherReady(p: Preferences, weather: Weather?): Boolean =
        p.amapKey.isNotBlank() && weather != null &&
            System.currentTimeMillis() - weather.updated in -300_000L..21_600_000L &&
            weather.description.isNotBlank()

    /** 根据当前配置、时间与天气计算应使用的图标。 */
    fun variant(context: Context, p: Preferences, weather: Weather?): Variant {
        // With dynamic icons off, the result is always DARK.
        if (!p.dynamicAppIcon) return Variant.DARK
        val now = LocalTime.now()
        // For example, 23:30 and 05:59 count as night, 06:00 does not, and 19:00 does.
        val isNight = now >= nightStart || now < nightEnd
        // When weather icons are on, night forces DARK, ahead of both weather and theme.
        if (p.weatherAppIcon && isNight) return Variant.DARK
        // weatherReady has already checked that weather is non-null before the !! below.
        if (p.weatherAppIcon && weatherReady(p, weather)) {
            // 天气描述含阴、雨、雪等关键字时使用雨天图标。
            if (listOf("阴", "雨", "雪", "雷", "雾", "霾", "冰雹").any { weather!!.description.contains(it) }) return Variant.RAIN
        }
        // Any theme value other than "dark" or "light" follows the system night-mode flag.
        return when (p.theme) {
            "dark" -> Variant.DARK
            "light" -> Variant.LIGHT
            else -> if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
            ) Variant.DARK else Variant.LIGHT
        }
    }

    /**
     * Returns the milliseconds until the next 06:00 or 19:00 in the system zone, and never less
     * than 1. For example, 18:30 gives 1_800_000; at 20:00 the target is 06:00 the next day.
     */
    fun millisUntilNightBoundary(): Long {
        val now = ZonedDateTime.now(); val time = now.toLocalTime(); val date = now.toLocalDate()
        val boundary = when { time < nightEnd -> date.atTime(nightEnd); time < nightStart -> date.atTime(nightStart); else -> date.plusDays(1).atTime(nightEnd) }
        return Duration.between(now, boundary.atZone(now.zone)).toMillis().coerceAtLeast(1)
    }

    /**
     * 按当前启用的图标返回缩小采样的通知大图。
     * 只有 Variant 变化时才重新解码。
     */
    @Synchronized
    fun notificationBitmap(context: Context): Bitmap? {
        // Takes the first alias reported as explicitly enabled. If none is, or the query throws,
        // DARK is used.
        val selected = runCatching {
            Variant.entries.firstOrNull { context.packageManager.getComponentEnabledSetting(alias(context, it)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        }.getOrNull() ?: Variant.DARK
        // Reuses the cached bitmap while the enabled variant is the same.
        notificationImage?.takeIf { it.first == selected }?.let { return it.second }
        // A sample size of 8 decodes at one eighth of the width and height, which is about 1/64 of
        // the pixels.
        val options = BitmapFactory.Options().apply { inSampleSize = 8 }
        // If decoding returns null, the old cache entry is kept.
        return BitmapFactory.decodeResource(context.resources, selected.image, options)?.also { notificationImage = selected to it }
    }

    private fun alias(context: Context, variant: Variant) =
        ComponentName(context.packageName, "${context.packageName}.launcher.${variant.alias}")

    private fun applyVariant(context: Context, target: Variant): Boolean {
        return runCatching {
            val pm = context.packageManager
            // 在新版系统上把目标与旧状态放进同一个批次一次提交。旧版系统退回多次单次切换，
            // 并先启用目标再关闭旧图标，避免中途没有可用的启动入口。
            val changes = Variant.entries.mapNotNull { variant ->
                val component = alias(context, variant)
                // The default state counts as enabled only for DARK. Only aliases whose wanted
                // state differs are listed: for example, DARK enabled and target RAIN gives
                // [RAIN→true, DARK→false].
                val enabled = pm.getComponentEnabledSetting(component).let {
                    it == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                        it == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && variant == Variant.DARK
                }
                (variant == target).takeIf { it != enabled }?.let { component to it }
            }
            // API 33 and later can apply all changes through setComponentEnabledSettings in one
            // call.
            if (Build.VERSION.SDK_INT >= 33) {
                if (changes.isNotEmpty()) pm.setComponentEnabledSettings(changes.map { (component, enabled) ->
                    PackageManager.ComponentEnabledSetting(component, if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                })
            } else {
                // Sorting Booleans in descending order puts true first, so the target is enabled
                // before the others are disabled.
                changes.sortedByDescending { it.second }.forEach { (component, enabled) ->
                    pm.setComponentEnabledSetting(component, if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                }
            }
            // Any exception from the package manager makes the result false, which then triggers
            // the failure callback.
            true
        }.getOrDefault(false)
    }
}
