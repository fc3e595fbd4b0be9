package cn.lorreza.lightxgbeta.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import cn.lorreza.lightxgbeta.R

// This file holds part of the SpecialStyleTestScreen source: the guide buttons and the small state setters they use.
// Members used here that are declared in other parts:
// private fun setGuideFlag(state: MutableState<Boolean>, value: Boolean)
@Composable
private fun GuideStepOneButton(guidePage: MutableIntState, state: MutableIntState) {
    val stepIndex = state
    // Resets the guide page to 0 before moving to step 1. Both writes run in one click handler, so
    // the next recomposition sees them together.
    TextButton(
        onClick = {
            setIntStateValue(state = guidePage, value = 0)
            setIntState(state = stepIndex, value = 1)
        }
    ) {
        Text(stringResource(R.string.special_style_guide_done))
    }
}

@Composable
private fun GuideStepTwoButton(guideState: MutableState<Boolean>, state: MutableIntState) {
    val showGuide = guideState
    val stepIndex = state
    // Unlike the dismiss button, this also moves the step index to 2 when it hides the guide.
    TextButton(
        onClick = {
            setGuideFlag(showGuide, false)
            setIntState(state = stepIndex, value = 2)
        }
    ) {
        Text(stringResource(R.string.special_style_guide_done))
    }
}

@Composable
private fun GuideDismissButton(state: MutableState<Boolean>) {
    val showGuide = state
    // Only hides the guide and leaves the step index unchanged.
    TextButton(
        onClick = {
            setGuideFlag(showGuide, false)
        }
    ) {
        Text(stringResource(R.string.special_style_guide_done))
    }
}

private fun dismissGuide(state: MutableState<Boolean>) {
    setGuideFlag(state, false)
}

/**
 * Null is accepted and stored as given.
 */
private fun setSelectedValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Each preview setter stores its string unchanged, including empty text.
 */
private fun setPreviewText1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPreviewText4(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Does the same write as setIntState.
 */
private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
