package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

// The first two parameters keep their defaults; only the third is passed.
private suspend fun syncSchoolCoursesAction(campus: CampusRepository) = campus.syncSchoolCourses(force = false)
