/*
 * Shows the course at index as a full-width glass card inside a lazy list item; tapping the card
 * passes that course and the shared editor state to editCourse.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cn.lorreza.lightxgbeta.domain.Course

@Composable
private fun LazyItemScope.AcademicCourseItem(items: List<Course>, editor: MutableState<EditorState?>, index: Int) {
    // Throws if index is outside items.
    val course = items[index]
    GlassCard(Modifier.fillMaxWidth(), { editCourse(course, editor) }) {
        CourseContent(course)
    }
}
