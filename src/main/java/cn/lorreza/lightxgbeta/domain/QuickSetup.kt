/*
 * Drives a quick-setup wizard. `select` turns chosen ids into a plan, keeps earlier progress that
 * still belongs to it, and picks the first step not yet handled. `advance` then marks one step as
 * completed or skipped and moves `current` forward. Both take the plan from `quickSetupPlan`,
 * which keeps enum order, so `select` must set `selected` before `advance` has anything to act on.
 */
package cn.lorreza.lightxgbeta.domain

/**
 * This clears the step but keeps the selection and progress.
 */
fun QuickSetupState.hide(): QuickSetupState = copy(started=true, finished=true, current="")

fun quickSetupPlan(selected: Set<String>): List<QuickSetupStep> {
    val result = QuickSetupStep.entries.filter { selected.contains(it.id) }.toMutableSet()
    // Choosing only a school step yields that step plus `COURSES`, still in enum order.
    if (result.any { it.school }) result += QuickSetupStep.COURSES
    return QuickSetupStep.entries.filter { result.contains(it) }
}

fun QuickSetupState.select(needs: Set<String>): QuickSetupState {
    val valid = QuickSetupStep.entries.map { it.id }.toSet().intersect(needs)
    // When no id is known, all progress is cleared and the wizard counts as not started.
    if (valid.isEmpty()) return copy(started=false, finished=false, selected=emptySet(), completed=emptySet(), skipped=emptySet(), current="")
    val plan = quickSetupPlan(valid).map { it.id }.toSet()
    val initialCompleted = completed.intersect(plan)
    val initialSkipped = skipped.intersect(plan)
    val allProcessed = initialCompleted + initialSkipped
    val allFinished = plan.all(allProcessed::contains)
    // An empty `current` means every planned step is already completed or skipped.
    val currentStep = quickSetupPlan(valid).firstOrNull { !allProcessed.contains(it.id) }?.id
    return copy(started=true, selected=valid, completed=initialCompleted, skipped=initialSkipped, current=currentStep ?: "", finished=allFinished)
}

fun QuickSetupState.advance(step: String, complete: Boolean): QuickSetupState {
    val plan = quickSetupPlan(selected)
    if (plan.isEmpty()) return this
    if (plan.none { it.id == step }) return this
    // Completing and skipping exclude each other, so marking a step again moves its id between the
    // two sets.
    val newCompleted = if (complete) completed + step else completed - step
    val newSkipped = if (complete) skipped - step else skipped + step
    val allProcessed = newCompleted + newSkipped
    // Only steps after `step` are searched. Earlier steps left unhandled are not revisited, so
    // `current` can be empty while `finished` is false.
    val nextStep = plan.dropWhile { it.id != step }.drop(1).firstOrNull { !allProcessed.contains(it.id) }?.id ?: ""
    return copy(completed=newCompleted, skipped=newSkipped, current=nextStep, finished=plan.all { allProcessed.contains(it.id) })
}
