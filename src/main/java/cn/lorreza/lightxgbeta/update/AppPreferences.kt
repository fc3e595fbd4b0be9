/*
 * Reads and writes the update settings in the private "app_updates" SharedPreferences file.
 * AppUpdateUi reaches the same file through prefs() to keep its own keys there. Each setter uses
 * apply, which updates memory at once and writes to disk asynchronously.
 */
package cn.lorreza.lightxgbeta.update

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private const val STARTUP_CHECK = "startup_update_check_enabled"
    private const val CHECKS_PER_DAY = "startup_update_checks_per_day"
    private const val DOWNLOAD_MODE = "update_download_mode"
    private const val SOURCE_MODE = "update_source_mode"
    // UpdatePanel listens for this key to refresh the shown record.
    private const val SPEED_RECORD = "update_speed_record_full_apk_v2"

    /**
     * Shared with AppUpdateUi, which stores the ignored version and the daily check counter in
     * this same file.
     */
    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * Startup checks are on until the user turns them off.
     */
    fun isStartupUpdateCheckEnabled(context: Context): Boolean = prefs(context).getBoolean(STARTUP_CHECK, true)

    fun setStartupUpdateCheckEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(STARTUP_CHECK, enabled).apply()
    }

    /**
     * One startup check per day by default; the stored value is not range-checked here.
     */
    fun getStartupUpdateChecksPerDay(context: Context): Int = prefs(context).getInt(CHECKS_PER_DAY, 1)

    fun setStartupUpdateChecksPerDay(context: Context, checks: Int) {
        prefs(context).edit().putInt(CHECKS_PER_DAY, checks).apply()
    }

    /** 0 is the built-in downloader, any other value the browser. */
    fun getUpdateDownloadMode(context: Context): Int = prefs(context).getInt(DOWNLOAD_MODE, 0)

    fun setUpdateDownloadMode(context: Context, mode: Int) {
        prefs(context).edit().putInt(DOWNLOAD_MODE, mode).apply()
    }

    /**
     * The mode is stored by enum name; a missing or unrecognised name falls back to AUTO, so
     * renaming an entry resets the saved choice.
     */
    fun getUpdateSourceMode(context: Context): UpdateSourceMode =
        prefs(context).getString(SOURCE_MODE, null)
            ?.let { name -> UpdateSourceMode.entries.firstOrNull { it.name == name } }
            ?: UpdateSourceMode.AUTO

    fun setUpdateSourceMode(context: Context, mode: UpdateSourceMode) {
        prefs(context).edit().putString(SOURCE_MODE, mode.name).apply()
    }

    /**
     * A missing key yields null without calling decode.
     */
    internal fun getUpdateSpeedRecord(context: Context): UpdateSpeedRecord? =
        prefs(context).getString(SPEED_RECORD, null)?.let(UpdateSpeedRecord::decode)

    /**
     * Stored as the record's json() text, the same string that decode reads back.
     */
    internal fun setUpdateSpeedRecord(context: Context, record: UpdateSpeedRecord) {
        prefs(context).edit().putString(SPEED_RECORD, record.json()).apply()
    }
}
