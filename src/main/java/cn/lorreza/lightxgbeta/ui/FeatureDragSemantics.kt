/*
 * Supplies the drag handle's accessibility semantics: a description made from the feature title
 * plus a sorting hint, and two custom actions that move this row one place up or down. Both
 * actions write to the same shared order and repository.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.navigation.CampusFeature

/**
 * Implementing the function type lets an instance be passed straight to Modifier.semantics as its
 * property block.
 */
internal class FeatureDragSemantics(
    private val feature: CampusFeature,
    private val id: String,
    private val orderState: MutableState<List<String>>,
    private val draggingIdState: MutableState<String?>,
    private val repo: CampusRepository
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "${feature.title}，拖动排序"
        // Fresh action objects are made each time this block runs, but they share the state
        // holders, so each reads the order current when triggered.
        semantics.customActions = listOf(
            CustomAccessibilityAction("上移一位", MoveUpAction(id, orderState, draggingIdState, repo)),
            CustomAccessibilityAction("下移一位", MoveDownAction(id, orderState, draggingIdState, repo))
        )
    }
}
