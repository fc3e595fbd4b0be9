/*
 * Two onboarding buttons share a saving flag: the save button runs a save action and is disabled
 * while the flag is set, and the confirm button clears the flag and stores the accepted agreement
 * version in the repository preferences.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cn.lorreza.lightxgbeta.data.CampusRepository

@Composable
private fun OnboardingSaveButton(
    repository: CampusRepository,
    savingProfile: MutableState<Boolean>,
    onboardingName: MutableState<String>,
    onboardingCode: MutableState<String>,
) {
    // The action is rebuilt only when the repository instance changes, so recompositions reuse the
    // same click handler.
    val saveProfile = remember(repository) {
        onboardingSaveAction(
            repository = repository,
            savingProfile = savingProfile,
            onboardingName = onboardingName,
            onboardingCode = onboardingCode,
        )
    }

    TextButton(
        onClick = saveProfile,
        enabled = !isOnboardingSaving(savingProfile),
    ) {
        Text(
            text = if (isOnboardingSaving(savingProfile)) "正在保存…" else "同意",
        )
    }
}

@Composable
private fun OnboardingConfirmButton(
    repository: CampusRepository,
    savingProfile: MutableState<Boolean>,
) {
    val acceptTerms = remember(repository) {
        {
            resetOnboardingSaving(savingProfile)
            repository.update { preferences -> preferences.copy(agreementVersion = AGREEMENT_VERSION) }
            // The explicit Unit gives the lambda the type () -> Unit whatever repository.update
            // returns, as onClick requires.
            Unit
        }
    }

    TextButton(onClick = acceptTerms) {
        Text(AGREEMENT_ACCEPT)
    }
}

private const val AGREEMENT_VERSION = 2

private const val AGREEMENT_ACCEPT = "知晓并同意"
