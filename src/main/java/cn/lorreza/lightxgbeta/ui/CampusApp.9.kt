package cn.lorreza.lightxgbeta.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.update.AnnouncementSnapshot
import cn.lorreza.lightxgbeta.update.AppUpdateManager
import java.time.LocalDateTime

// Top-level helpers behind the campus app screens: onboarding buttons and their
// actions, state setters and getters used by the screen lambdas, and a few
// disposable-effect helpers.
@Composable
private fun OnboardingSaveButton(
    repository: CampusRepository,
    savingProfile: MutableState<Boolean>,
    onboardingName: MutableState<String>,
    onboardingCode: MutableState<String>,
) {
    // Rebuilt only when repository changes; later recompositions reuse the action and the state
    // holders captured the first time.
    val saveProfile = remember(repository) {
        onboardingSaveAction(
            repository = repository,
            savingProfile = savingProfile,
            onboardingName = onboardingName,
            onboardingCode = onboardingCode,
        )
    }

    // Disabled while savingProfile is true, so the label then shows the saving text instead of the
    // accept text.
    TextButton(
        onClick = saveProfile,
        enabled = !isOnboardingSaving(savingProfile),
    ) {
        Text(
            text = if (isOnboardingSaving(savingProfile)) "正在保存…" else "同意",
        )
    }
}

private fun resetOnboardingSaving(savingProfile: MutableState<Boolean>) {
    setOnboardingSaving(savingProfile, false)
}

@Composable
private fun OnboardingConfirmButton(
    repository: CampusRepository,
    savingProfile: MutableState<Boolean>,
) {
    val acceptTerms = remember(repository) {
        {
            // Clears the saving flag before storing the accepted agreement version.
            resetOnboardingSaving(savingProfile)
            repository.update { preferences -> preferences.copy(agreementVersion = AGREEMENT_VERSION) }
            // Makes the lambda return Unit, so it fits onClick whatever repository.update returns.
            Unit
        }
    }

    TextButton(onClick = acceptTerms) {
        Text(AGREEMENT_ACCEPT)
    }
}

@Composable
private fun OnboardingSkipButton(savingProfile: MutableState<Boolean>) {
    // Remembered without keys, so the same lambda lives for as long as this composable stays in
    // the composition.
    val withdrawAgreement = remember {
        {
            resetOnboardingSaving(savingProfile)
            Unit
        }
    }

    TextButton(onClick = withdrawAgreement) {
        Text(AGREEMENT_WITHDRAW)
    }
}

private fun durationOf(elapsedMs: State<Long>) = elapsedMs.value

private fun releaseInfoOf(releaseState: State<AppUpdateManager.ReleaseInfo?>) = releaseState.value

private const val AGREEMENT_VERSION = 2

fun DisposableEffectScope.emptyEffect(): DisposableEffectResult =
    onDispose { }

/**
 * When the effect leaves the composition, the key is expired.
 */
fun DisposableEffectScope.expiryEffect(expiry: AboutPageScrollExpiry, key: String): DisposableEffectResult =
    onDispose { expiry.expire(key) }

fun setCourseNames(result: MutableState<List<String>>, names: List<String>) {
    result.value = names
}

private fun setSelection(result: MutableState<ArrayList<String>>, items: ArrayList<String>) {
    result.value = items
}

private fun setSelectedCourse(result: MutableState<Course>, course: Course) {
    result.value = course
}

private fun setPointerOffset(result: MutableState<Offset>, offset: Offset) {
    result.value = offset
}

fun setSelectedIndex(result: MutableIntState, index: Int) {
    result.intValue = index
}

/**
 * Zero-based step out of six: step 0 gives 1/6 ≈ 0.167 and step 5 gives 1.0; steps above 5 give
 * more than 1.
 */
fun progressFraction(step: Int) = (step + 1) / 6f

fun setQuery(result: MutableState<String>, query: String) {
    result.value = query
}

fun setPage(result: MutableIntState, page: Int) {
    result.intValue = page
}

private fun finishActivity(context: Context) {
    // Unwrap context wrappers until the hosting activity is reached.
    var activity: Context? = context
    // Stops at the first Activity or non-wrapper context; if no Activity is found, nothing is
    // finished.
    while (activity is ContextWrapper && activity !is Activity) activity = activity.baseContext
    (activity as? Activity)?.finishAndRemoveTask()
}

fun setStartTime(result: MutableState<LocalDateTime?>, startTime: LocalDateTime) {
    result.value = startTime
}

private const val AGREEMENT_WITHDRAW = "暂不同意"

private fun isChecked(checked: State<Boolean>) = checked.value

private fun announcementOf(announcementState: State<AnnouncementSnapshot?>) = announcementState.value

private fun setOnboardingName(result: MutableState<String>, name: String) {
    result.value = name
}

private fun setOnboardingCode(result: MutableState<String>, code: String) {
    result.value = code
}

private const val AGREEMENT_ACCEPT = "知晓并同意"
