package cn.lorreza.lightxgbeta.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.Course
import cn.lorreza.lightxgbeta.domain.LearningCourseScope
import cn.lorreza.lightxgbeta.domain.LearningTodo
import cn.lorreza.lightxgbeta.domain.TodoCompletion
import cn.lorreza.lightxgbeta.domain.TodoKind
import cn.lorreza.lightxgbeta.domain.learningTerm
import kotlinx.coroutines.delay
import android.graphics.Color as AndroidColor

fun LearningTodo.matchesSchoolCourse(course: Course, scope: LearningCourseScope): Boolean =
    linkedSchoolCourseId?.let { linkedCourseId ->
        linkedCourseId == course.id
    } ?: scope.matches(courseName)

/**
 * 学无止境课程待办红点的数据源：一次扫描计算全部课程的工作/考试待办数，再分发给每张课程
 * 卡片。学无止境同步会更新 [CampusRepository.learning]，重组驱动此处重算，课表侧随即更新，
 * 无需手动刷新。
 *
 * 匹配口径：
 * 1. 优先通过 [LearningTodo.linkedSchoolCourseId] 归到具体课程；
 * 2. 否则借 [LearningCourseScope] 按课程名匹配；
 * 3. 已结束学期的往期待办不计入。
 * 课表未导入或尚未确认当前学期时不展示待办提示。
 */
@Composable
internal fun rememberCourseTodoCounts(repo: CampusRepository): Map<String, CourseTodoCounts> {
    val learning = repo.learning
    val prefs = repo.preferences
    val accountBound = learning.account != null && prefs.activeAccount != "local"
    // Projection needs all of these: a bound non-local account, a confirmed semester, a course
    // import time above zero, and a current learning snapshot.
    val shouldProject = accountBound && prefs.semesterConfirmed && repo.lastCourseUpdate > 0L && learning.hasCurrentSnapshot
    val associatedByCourse = remember(
        accountBound,
        shouldProject,
        learning.active,
        learning.items,
        learning.courseIndex,
        repo.courses,
        prefs.activeAccount,
        prefs.semester,
        prefs.semesterConfirmed,
        prefs.schoolTerms,
    ) {
        if (!shouldProject) return@remember emptyMap()
        val current = learningTerm(prefs, repo.courses)
        val items = learning.items.filter { todo -> current.history(todo) == false }
        buildMap {
            repo.courses.forEach { course ->
                val scope = LearningCourseScope(prefs.activeAccount, prefs.semester, listOf(course.name))
                val matched = items.filter { todo -> todo.matchesSchoolCourse(course, scope) }
                put(
                    course.id,
                    AssociatedTodos(
                        matched = matched.isNotEmpty() || learning.courseIndex.any { indexed -> scope.matches(indexed.name) },
                        items = matched,
                    ),
                )
            }
        }
    }

    // 每分钟刷新"现在"，使跨过截止点的过期待办自动消除，无需再收一次学无止境。
    val nowMs by produceState(System.currentTimeMillis(), accountBound) {
        if (!accountBound) return@produceState
        while (true) {
            value = System.currentTimeMillis()
            // Sleeps until the next minute boundary, for example now 90_500 waits 29_500 and wakes
            // at 120_000.
            delay(60_000L - value % 60_000L)
        }
    }
    return remember(accountBound, associatedByCourse, repo.courses, learning.updated, shouldProject, nowMs) {
        if (!accountBound) return@remember emptyMap()
        // 工作/考试计数只在这门课已关联时给出，否则为 null。
        buildMap {
            repo.courses.forEach { course ->
                val associated = associatedByCourse[course.id]
                val pending = (associated?.items.orEmpty())
                    .filter { it.completion == TodoCompletion.OPEN && !it.expired(nowMs) }
                // Counts become non-null only when projecting and the course is matched; otherwise
                // the badge gets null work and exams.
                val schoolAssociated = shouldProject && associated?.matched == true
                put(
                    course.id,
                    CourseTodoCounts(
                        work = if (schoolAssociated) pending.count { it.kind == TodoKind.WORK } else null,
                        exams = if (schoolAssociated) pending.count { it.kind == TodoKind.EXAM } else null,
                        matched = associated?.matched == true,
                        updated = if (shouldProject) learning.updated else 0L,
                    ),
                )
            }
        }
    }
}

fun complementaryCourseColor(accent: Color): Color {
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(accent.toArgb(), hsv)
    // 近乎无彩色时没有可取的补色，按明度改用黑或白。
    if (hsv[1] < 0.05f) return if (hsv[2] >= 0.5f) Color.Black else Color.White
    // Rotates the hue half a turn, for example 200 becomes 20 and 300 becomes 120, keeping
    // saturation and value.
    hsv[0] = (hsv[0] + 180f) % 360f
    return Color(AndroidColor.HSVToColor(hsv))
}
