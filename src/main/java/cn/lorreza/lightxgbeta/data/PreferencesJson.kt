/*
 * Converts a Preferences value to and from one JSON object string for storage. encode writes each
 * field under a fixed key. Quick-setup state, school terms, accounts and the dorm become nested
 * objects, and sets and lists become arrays. It also stamps onboardingFlow as 2. decode reads the
 * same keys back: it fills absent keys with defaults, clamps numeric ranges, drops unknown enum
 * names and step ids, and converts values written under older layouts. Keys read with get-style
 * getters, such as installation and the required fields inside terms, accounts, the dorm, usage
 * and custom links, throw a JSONException when absent, which fails the whole decode.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.Dorm
import cn.lorreza.lightxgbeta.domain.HomeModule
import cn.lorreza.lightxgbeta.domain.Preferences
import cn.lorreza.lightxgbeta.domain.QuickSetupState
import cn.lorreza.lightxgbeta.domain.QuickSetupStep
import cn.lorreza.lightxgbeta.domain.SchoolAccount
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.domain.WeatherCardStyle
import org.json.JSONArray
import org.json.JSONObject

/**
 * encode and decode must agree on every key string, because decode looks each field up by exactly
 * the name encode writes; renaming one side silently resets that setting to its default.
 */
internal object PreferencesJson {
    fun encode(preferences: Preferences): String = JSONObject().apply {
        put("installation", preferences.installation)
        put("onboardingStep", preferences.onboardingStep)
        // Marks the current onboarding step numbering. decode shifts steps read from data without
        // this marker, so raising this number needs a matching change to the check in decode.
        put("onboardingFlow", 2)
        put("welcomeExplorePending", preferences.welcomeExplorePending)
        put("theme", preferences.theme)
        put("installedAt", preferences.installedAt)
        put("quickSetup", JSONObject().apply {
            put("offered", preferences.quickSetup.offered)
            put("started", preferences.quickSetup.started)
            put("finished", preferences.quickSetup.finished)
            // Sets are written as arrays in their iteration order; decode turns them back into
            // sets, so array order carries no meaning.
            put("selected", jsonArray(preferences.quickSetup.selected.toList()))
            put("completed", jsonArray(preferences.quickSetup.completed.toList()))
            put("skipped", jsonArray(preferences.quickSetup.skipped.toList()))
            put("current", preferences.quickSetup.current)
            put("powerConfirmed", preferences.quickSetup.powerConfirmed)
            put("appTests", jsonArray(preferences.quickSetup.appTests.toList()))
            put("pendingTest", preferences.quickSetup.pendingTest)
        })
        put("dynamicAppIcon", preferences.dynamicAppIcon)
        put("weatherAppIcon", preferences.weatherAppIcon)
        put("appDisclaimerVersion", preferences.appDisclaimerVersion)
        put("appDisclaimerAcceptedAt", preferences.appDisclaimerAcceptedAt)
        put("accent", preferences.accent)
        put("lightBackground", preferences.lightBackground)
        put("darkBackground", preferences.darkBackground)
        put("lightTextTone", preferences.lightTextTone)
        put("darkTextTone", preferences.darkTextTone)
        put("headerBlur", preferences.headerBlur)
        put("navigationBlur", preferences.navigationBlur)
        put("shortcutBlur", preferences.shortcutBlur)
        put("realtimeGaussianBlur", preferences.realtimeGaussianBlur)
        put("blurResolutionScale", preferences.blurResolutionScale)
        put("liquidGlassEnabled", preferences.liquidGlassEnabled)
        put("confirmExitEnabled", preferences.confirmExitEnabled)
        put("contentModuleOpacity", preferences.contentModuleOpacity)
        put("weatherCardStyle", preferences.weatherCardStyle.name)
        put("customHomeEnabled", preferences.customHomeEnabled)
        // Enums are stored by constant name. Renaming a HomeModule or WeatherCardStyle constant
        // makes decode drop the stored module or fall back to another card style.
        put("homeModules", JSONArray(preferences.homeModules.map(HomeModule::name)))
        put("lifeState", preferences.lifeState)
        put("developerMode", preferences.developerMode)
        put("autoCopyErrors", preferences.autoCopyErrors)
        put("copyDetailedErrors", preferences.copyDetailedErrors)
        put(
            "developerWatermarkSuppressedFor",
            preferences.developerWatermarkSuppressedFor,
        )
        put("lightCrop", preferences.lightCrop)
        put("darkCrop", preferences.darkCrop)
        put("semester", preferences.semester)
        put("semesterConfirmed", preferences.semesterConfirmed)
        // Each school term is stored under its id as an object holding year and semester; decode
        // reads both with throwing getters, so both must be present.
        put("schoolTerms", JSONObject().apply {
            preferences.schoolTerms.forEach { (id, term) ->
                put(id, JSONObject().put("year", term.year).put("semester", term.semester))
            }
        })
        put("activeAccount", preferences.activeAccount)
        put("lastSchoolAccount", preferences.lastSchoolAccount)
        put("accounts", jsonArray(preferences.accounts.map { account ->
            JSONObject().apply {
                put("id", account.id)
                put("username", account.username)
                put("password", account.password)
                put("cookie", account.cookie)
                put("authenticated", account.authenticated)
                put("identityDigest", account.identityDigest)
                put("sessionCookies", account.sessionCookies)
                put("autoLoginEnabled", account.autoLoginEnabled)
                put("loginBlocked", account.loginBlocked)
                put("sessionIssuedAt", account.sessionIssuedAt)
                put("nextLoginAttemptAt", account.nextLoginAttemptAt)
                put("loginFailures", account.loginFailures)
            }
        }))
        // With no dorm the value is null, and org.json's put removes the key for a null value, so
        // decode finds no dorm object and yields null again.
        put("dorm", preferences.dorm?.let {
            JSONObject().put("customerId", it.customerId).put("label", it.label)
        })
        put("amapKey", preferences.amapKey)
        put("cityCode", preferences.cityCode)
        put("deepSeekKey", preferences.deepSeekKey)
        put("aiModel", preferences.aiModel)
        put("singleAction", preferences.singleAction)
        put("doubleAction", preferences.doubleAction)
        put("longAction", preferences.longAction)
        put("shortcutIntroSeen", preferences.shortcutIntroSeen)
        put("selfPromotionState", preferences.selfPromotionState)
        put("pins", jsonArray(preferences.pins))
        // The map is copied through JSONObject's Map constructor; decode expects usage values back
        // as ints and link values as strings.
        put("usage", JSONObject(preferences.usage as Map<*, *>))
        put("customLinks", JSONObject(preferences.customLinks as Map<*, *>))
        put("backgroundEnabled", preferences.backgroundEnabled)
        put("classNotifications", preferences.classNotifications)
        put("electricityNotifications", preferences.electricityNotifications)
        put("weatherNotifications", preferences.weatherNotifications)
        put("laundryNotifications", preferences.laundryNotifications)
        put("academicNotifications", preferences.academicNotifications)
        put("classReminderMinutes", preferences.classReminderMinutes)
        put("homeworkNotifications", preferences.homeworkNotifications)
        put("gradeNotifications", preferences.gradeNotifications)
        put("examNotifications", preferences.examNotifications)
        put("loginNotifications", preferences.loginNotifications)
    }.toString()
    fun decode(text: String): Preferences {
        // Throws JSONException when text is not a JSON object. installation is read with
        // getString, so stored data lacking it fails the same way.
        val json = JSONObject(text)
        val defaults = Preferences()
        val installationId = json.getString("installation")
        val onboardingStep = json.optInt("onboardingStep").let { step ->
            val onboardingFlow = json.optInt("onboardingFlow", 1)

            // Data without onboardingFlow counts as flow 1, whose numbering lacks a step present
            // in flow 2, so steps from 2 up move one later. Stored step 3 with no flow becomes 4,
            // step 1 stays 1, and step 3 with flow 2 stays 3.
            if (onboardingFlow < 2 && step >= 2) step + 1 else step
        }
        val onboardingWelcomeExplorePending =
            json.optBoolean("welcomeExplorePending", false)
        val quickSetup = json.optJSONObject("quickSetup")?.let { setupJson ->
            val allowedSteps = QuickSetupStep.entries.map(QuickSetupStep::id).toSet()
            QuickSetupState(
                offered = setupJson.optBoolean("offered", true) || !setupJson.optBoolean("finished"),
                started = setupJson.optBoolean("started"),
                finished = setupJson.optBoolean("finished"),
                selected = setupJson.decodeStringSet("selected").intersect(allowedSteps),
                completed = setupJson.decodeStringSet("completed").intersect(allowedSteps),
                skipped = setupJson.decodeStringSet("skipped").intersect(allowedSteps),
                current = setupJson.optString("current"),
                powerConfirmed = setupJson.optBoolean("powerConfirmed"),
                appTests = setupJson.decodeStringSet("appTests").intersect(setOf(
                    "com.chaoxing.mobile",
                    "com.alibaba.android.rimet",
                )),
                pendingTest = setupJson.optString("pendingTest"),
            )
        } ?: QuickSetupState()
        val appDisclaimerVersion = json.optInt("appDisclaimerVersion", 0)
        val appDisclaimerAcceptedAt =
            json.optLong("appDisclaimerAcceptedAt", 0L)
        // When the key is absent the install time becomes the moment of decoding, so older data
        // gets a fresh value on each decode until it is encoded again.
        val installedAt = json.optLong("installedAt", System.currentTimeMillis())
        val theme = json.optString("theme", "system")
        val accent = json.optLong("accent", defaults.accent)
        val dynamicAppIcon = json.optBoolean("dynamicAppIcon", false)
        // The weather icon stays on only while dynamic icons are on and the map key is non-blank.
        // A stored true with dynamicAppIcon false, or with a blank amapKey, decodes as false.
        val weatherAppIcon = json.optBoolean(
            "weatherAppIcon",
            false,
        ) && json.optBoolean("dynamicAppIcon", false) &&
           json.optString("amapKey").isNotBlank()
        // The tones stay nullable: when number yields nothing the tone is null, and otherwise it
        // is clamped to 0..1, so a stored 1.4 becomes 1.0.
        val lightTextTone = json.number("lightTextTone")?.toFloat()?.coerceIn(0f, 1f)
        val darkTextTone = json.number("darkTextTone")?.toFloat()?.coerceIn(0f, 1f)
        // Each blur radius defaults to 12 and is clamped to 0..24, so a stored 30 reads back as
        // 24.
        val headerBlur = json.optDouble("headerBlur", 12.0).toFloat()
            .coerceIn(0f, 24f)
        val navigationBlur = json.optDouble("navigationBlur", 12.0).toFloat()
            .coerceIn(0f, 24f)
        val shortcutBlur = json.optDouble("shortcutBlur", 12.0).toFloat()
            .coerceIn(0f, 24f)
        val realtimeGaussianBlur =
            json.optBoolean("realtimeGaussianBlur")
        // The finite check comes before the clamp because coerceIn passes NaN through unchanged. A
        // NaN or infinite value becomes 0.5, and a stored 0.1 is raised to 0.25.
        val blurResolutionScale = json.optDouble("blurResolutionScale", 0.5).toFloat()
            .takeIf(Float::isFinite)
            ?.coerceIn(0.25f, 1f)
            ?: 0.5f
        val liquidGlassEnabled = json.optBoolean("liquidGlassEnabled", true)
        val confirmExitEnabled = json.optBoolean("confirmExitEnabled", true)
        val contentModuleOpacity = json.optDouble("contentModuleOpacity", 0.72)
            .toFloat()
            .takeIf(Float::isFinite)
            ?.coerceIn(0f, 1f)
            ?: 0.72f
        // A missing or unknown style name falls back to the boolean key weatherPhotoBackground,
        // which encode never writes: true or absent gives PHOTO, and false gives MODERN.
        val weatherCardStyle = WeatherCardStyle.entries
            .firstOrNull { it.name == json.optString("weatherCardStyle") }
            ?: if (json.optBoolean("weatherPhotoBackground", true)) {
                WeatherCardStyle.PHOTO
            } else {
                WeatherCardStyle.MODERN
            }
        val customHomeEnabled = json.optBoolean("customHomeEnabled")
        // Unknown module names are dropped and duplicates removed, keeping first-seen order. A
        // missing array gives the defaults, but an empty stored array stays empty.
        val homeModules = json.optJSONArray("homeModules")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                HomeModule.entries.firstOrNull { it.name == array.optString(index) }
            }.distinct()
        } ?: defaults.homeModules
        val lifeState = json.optString("lifeState", "{}")
        val developerMode = json.optBoolean("developerMode")
        val autoCopyErrors = json.optBoolean("autoCopyErrors")
        val copyDetailedErrors = json.optBoolean("copyDetailedErrors", false)
        val developerWatermarkSuppressedFor =
            json.optString("developerWatermarkSuppressedFor")
        val lightBackground = json.optString("lightBackground")
        val darkBackground = json.optString("darkBackground")
        val lightCrop = json.optDouble("lightCrop", .5).toFloat()
        val darkCrop = json.optDouble("darkCrop", .5).toFloat()
        val semester = json.optString("semester", defaults.semester)
        val activeAccount = json.optString("activeAccount", "local")
        // When lastSchoolAccount is absent it takes the stored activeAccount unless that is
        // "local" or missing, in which case it becomes empty.
        val lastSchoolAccount = json.optString(
            "lastSchoolAccount",
            json.optString("activeAccount").takeIf { it != "local" }.orEmpty(),
        )
        val semesterConfirmed = json.optBoolean("semesterConfirmed")
        // Every key under schoolTerms must map to an object with year and semester; a single
        // malformed entry throws and aborts decoding.
        val schoolTerms = json.optJSONObject("schoolTerms")?.let { terms ->
            terms.keys().asSequence().associateWith {
                val term = terms.getJSONObject(it)
                SchoolTerm(term.getString("year"), term.getInt("semester"))
            }
        }.orEmpty()
        val accountObjects = json.optJSONArray("accounts")?.objects()
        // A missing accounts array gives no accounts. For each account, id and username are
        // required. When autoLoginEnabled is absent, it is on for accounts that were authenticated
        // or have a non-blank identity digest.
        val accounts = accountObjects?.map { account ->
            SchoolAccount(
                id = account.getString("id"),
                username = account.getString("username"),
                password = account.optString("password"),
                cookie = account.optString("cookie"),
                authenticated = account.optBoolean("authenticated"),
                identityDigest = account.optString("identityDigest"),
                sessionCookies = account.optString("sessionCookies"),
                autoLoginEnabled = account.optBoolean(
                    "autoLoginEnabled",
                    account.optBoolean("authenticated") ||
                        account.optString("identityDigest").isNotBlank(),
                ),
                loginBlocked = account.optBoolean("loginBlocked"),
                sessionIssuedAt = account.optLong("sessionIssuedAt"),
                nextLoginAttemptAt = account.optLong("nextLoginAttemptAt"),
                loginFailures = account.optInt("loginFailures"),
            )
        }.orEmpty()
        // The dorm is optional as a whole, but once present both customerId and label must exist
        // or decoding throws.
        val dorm = json.optJSONObject("dorm")?.let {
            Dorm(
                it.getString("customerId"),
                it.getString("label")
            )
        }
        val amapKey = json.optString("amapKey")
        // These string defaults apply only when the key is absent; an empty stored string is kept
        // as empty.
        val cityCode = json.optString("cityCode", "330112")
        val deepSeekKey = json.optString("deepSeekKey")
        val aiModel = json.optString("aiModel", "deepseek-chat")
        val singleAction = json.optString("singleAction", "attendance")
        val doubleAction = json.optString("doubleAction", "study")
        val longAction = json.optString("longAction", "ai")
        val shortcutIntroSeen =
            json.optBoolean("shortcutIntroSeen", false)
        val selfPromotionState = json.optString(
            "selfPromotionState",
            "unchecked",
        )
        val pins = json.strings("pins")
        // Usage counts are read with getInt, so a non-numeric count throws; custom links below are
        // read with getString in the same way.
        val usage = json.optJSONObject("usage")?.let { usageJson ->
            usageJson.keys().asSequence().associateWith(usageJson::getInt)
        }.orEmpty()
        val customLinks = json.optJSONObject("customLinks")?.let { linksJson ->
            linksJson.keys().asSequence().associateWith(linksJson::getString)
        }.orEmpty()
        val backgroundEnabled = json.optBoolean("backgroundEnabled")
        val classNotifications = json.optBoolean("classNotifications")
        val electricityNotifications = json.optBoolean("electricityNotifications")
        val weatherNotifications = json.optBoolean("weatherNotifications")
        val laundryNotifications = json.optBoolean("laundryNotifications")
        val academicNotifications =
            json.optBoolean("academicNotifications")
        // The class reminder lead time defaults to 15 minutes when absent.
        val classReminderMinutes = json.optInt("classReminderMinutes", 15)
        val homeworkNotifications =
            json.optBoolean("homeworkNotifications", false)
        // Grade and exam notifications inherit the academic setting when their own keys are
        // absent. Data with only academicNotifications true turns both on.
        val gradeNotifications = json.optBoolean(
            "gradeNotifications",
            academicNotifications,
        )
        val examNotifications = json.optBoolean(
            "examNotifications",
            academicNotifications,
        )
        val loginNotifications = json.optBoolean("loginNotifications")
        // Every argument is passed by name, so the order of Preferences fields doesn't matter; a
        // Preferences field left out here keeps its constructor default after a round trip.
        return Preferences(
            installation = installationId, installedAt = installedAt,
            onboardingStep = onboardingStep, welcomeExplorePending = onboardingWelcomeExplorePending,
            quickSetup = quickSetup,
            appDisclaimerVersion = appDisclaimerVersion,
            appDisclaimerAcceptedAt = appDisclaimerAcceptedAt,
            theme = theme, dynamicAppIcon = dynamicAppIcon,
            weatherAppIcon = weatherAppIcon,
            accent = accent, lightTextTone = lightTextTone,
            darkTextTone = darkTextTone,
            headerBlur = headerBlur, navigationBlur = navigationBlur,
            shortcutBlur = shortcutBlur,
            realtimeGaussianBlur = realtimeGaussianBlur,
            blurResolutionScale = blurResolutionScale,
            liquidGlassEnabled = liquidGlassEnabled,
            confirmExitEnabled = confirmExitEnabled,
            contentModuleOpacity = contentModuleOpacity,
            weatherCardStyle = weatherCardStyle,
            customHomeEnabled = customHomeEnabled, homeModules = homeModules,
            lightBackground = lightBackground, darkBackground = darkBackground,
            lightCrop = lightCrop, darkCrop = darkCrop, semester = semester,
            semesterConfirmed = semesterConfirmed, schoolTerms = schoolTerms,
            activeAccount = activeAccount, lastSchoolAccount = lastSchoolAccount, accounts = accounts, dorm = dorm,
            amapKey = amapKey, cityCode = cityCode, deepSeekKey = deepSeekKey,
            aiModel = aiModel, singleAction = singleAction, doubleAction = doubleAction,
            longAction = longAction,
            shortcutIntroSeen = shortcutIntroSeen,
            selfPromotionState = selfPromotionState, pins = pins, usage = usage,
            customLinks = customLinks, backgroundEnabled = backgroundEnabled,
            classNotifications = classNotifications, electricityNotifications = electricityNotifications,
            weatherNotifications = weatherNotifications,
            laundryNotifications = laundryNotifications,
            academicNotifications = academicNotifications,
            homeworkNotifications = homeworkNotifications, classReminderMinutes = classReminderMinutes,
            gradeNotifications = gradeNotifications,
            examNotifications = examNotifications,
            loginNotifications = loginNotifications,
            lifeState = lifeState, developerMode = developerMode,
            autoCopyErrors = autoCopyErrors,
            developerWatermarkSuppressedFor = developerWatermarkSuppressedFor,
            copyDetailedErrors = copyDetailedErrors,
        )
    }

    /**
     * Reads a string array into a set: a missing array gives an empty set, duplicate entries
     * collapse, and non-string elements are converted through optString.
     */
    private fun JSONObject.decodeStringSet(name: String): Set<String> = optJSONArray(name)?.let { array ->
        (0 until array.length()).map { index -> array.optString(index) }.toSet()
    }.orEmpty()
}
