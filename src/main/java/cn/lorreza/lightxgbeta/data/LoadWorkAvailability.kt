package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.LearningTodo
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/** 读取作业页面，并按学期起止日期解析其可用时间。 */
internal suspend fun loadWorkAvailability(
    client: Ref.ObjectRef<LearningClient>,
    row: LearningTodo,
    semesterStart: LocalDate,
    semesterEnd: LocalDate,
): WorkAvailability? {
    // Redirects are followed, so the final page is the one parsed.
    val html = client.element.page(row.url, workDetail = true)
    // The semester dates bound the parsed availability.
    return parseWorkAvailability(html, semesterStart, semesterEnd)
}
