/*
 * Bundles the app's settings into one value with read-only properties, each with a default,
 * covering onboarding, appearance, home layout, term, accounts, shortcuts, notifications and
 * developer options. An instance built with no arguments stands for a fresh setup, and changes are
 * made with copy(), which carries the current values of all untouched fields over.
 */
package cn.lorreza.lightxgbeta.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID

/**
 * Defaults are evaluated on each construction that omits them, so two no-argument instances get
 * different installation UUIDs and installedAt times and are not equal. copy() passes the existing
 * values back in, so it keeps them. The semester default is the Monday of the current ISO week as
 * yyyy-MM-dd text; a Sunday maps back six days. homeModules defaults to every HomeModule entry in
 * declaration order.
 */
data class Preferences(
    val installation: String = UUID.randomUUID().toString(),
    val installedAt: Long = System.currentTimeMillis(),
    val onboardingStep: Int = 0,
    val welcomeExplorePending: Boolean = false,
    val quickSetup: QuickSetupState = QuickSetupState(),
    val appDisclaimerVersion: Int = 0,
    val appDisclaimerAcceptedAt: Long = 0,
    val theme: String = "system",
    val dynamicAppIcon: Boolean = false,
    val weatherAppIcon: Boolean = false,
    val accent: Long = 0xFF4568DCL,
    val lightTextTone: Float? = null,
    val darkTextTone: Float? = null,
    val headerBlur: Float = 12f,
    val navigationBlur: Float = 12f,
    val shortcutBlur: Float = 12f,
    val realtimeGaussianBlur: Boolean = false,
    val blurResolutionScale: Float = 0.5f,
    val liquidGlassEnabled: Boolean = true,
    val confirmExitEnabled: Boolean = true,
    val contentModuleOpacity: Float = 0.72f,
    val weatherCardStyle: WeatherCardStyle = WeatherCardStyle.PHOTO,
    val customHomeEnabled: Boolean = false,
    val homeModules: List<HomeModule> = HomeModule.entries.toList(),
    val lightBackground: String = "",
    val darkBackground: String = "",
    val lightCrop: Float = 0.5f,
    val darkCrop: Float = 0.5f,
    val semester: String = LocalDate.now().with(DayOfWeek.MONDAY).toString(),
    val semesterConfirmed: Boolean = false,
    val schoolTerms: Map<String, SchoolTerm> = emptyMap(),
    val activeAccount: String = "local",
    val lastSchoolAccount: String = "",
    val accounts: List<SchoolAccount> = emptyList(),
    val dorm: Dorm? = null,
    val amapKey: String = "",
    val cityCode: String = "330112",
    val deepSeekKey: String = "",
    val aiModel: String = "deepseek-chat",
    val singleAction: String = "attendance",
    val doubleAction: String = "study",
    val longAction: String = "ai",
    val shortcutIntroSeen: Boolean = false,
    val selfPromotionState: String = "unchecked",
    val pins: List<String> = listOf("attendance", "study", "electricity"),
    val usage: Map<String, Int> = emptyMap(),
    val customLinks: Map<String, String> = emptyMap(),
    val backgroundEnabled: Boolean = false,
    val classNotifications: Boolean = false,
    val electricityNotifications: Boolean = false,
    val weatherNotifications: Boolean = false,
    val academicNotifications: Boolean = false,
    val homeworkNotifications: Boolean = false,
    val laundryNotifications: Boolean = false,
    val classReminderMinutes: Int = 15,
    val gradeNotifications: Boolean = false,
    val examNotifications: Boolean = false,
    val loginNotifications: Boolean = false,
    val lifeState: String = "{}",
    val developerMode: Boolean = false,
    val autoCopyErrors: Boolean = false,
    val developerWatermarkSuppressedFor: String = "",
    val copyDetailedErrors: Boolean = false,
)
