/*
 * Calls the application's repository directly, with no UI, to check how imported timetables and
 * local edits are reconciled. The tests import course JSON, edit courses and resolve conflicts.
 * Each repository call is finished with done() before its effects are read. stored() decodes what
 * the courses, school_courses and pending_courses tables hold for the current course scope.
 */
package cn.lorreza.lightxgbeta.school

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.data.CourseJson
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.domain.Course
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A downloaded timetable (here an imported one, the same three-way comparison against the last school copy)
 * never overwrites a local edit; the conflict choice keeps what it says.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class TimetableTest {
    private val repo = ApplicationProvider.getApplicationContext<LightXGApplication>().repository
    private val school = Course(id = "c1", name = "数据结构", teacher = "王建国", room = "文一楼201", weekday = 1, firstPeriod = 1, lastPeriod = 2)

    @Before fun loaded() = pump { repo.loaded }

    /**
     * Encodes the courses in the app's JSON format, imports them and waits for the import to
     * finish.
     */
    private fun import(vararg courses: Course) = repo.importCourses(CourseJson.encode(courses.toList())).done()

    /**
     * Null when the table holds nothing for the scope.
     */
    private fun stored(table: String) = repo.store().read(table, repo.courseScope())?.let(CourseJson::decode)

    @Test
    fun aLocalEditSurvivesANewDownloadAndEachChoiceKeepsWhatItSays() {
        import(school)
        assertEquals(listOf(school), repo.courses)
        val edited = school.copy(room = "实验楼A410")
        repo.editCourses(listOf(edited)).done()
        val moved = school.copy(teacher = "李慧")
        import(moved)
        assertEquals("下载课表与手动编辑存在差异，请选择", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(edited), repo.courses)
        assertEquals(listOf(moved), repo.pendingCourses)
        repo.resolveCourseConflict(useDownloaded = false).done()
        assertEquals(listOf(edited), repo.courses)
        assertNull(repo.pendingCourses)
        assertEquals(listOf(edited), stored("courses"))
        // Keeping the edit still records the download as the latest school copy for the next
        // comparison.
        assertEquals(listOf(moved), stored("school_courses"))
        val again = moved.copy(firstPeriod = 3, lastPeriod = 4)
        import(again)
        repo.resolveCourseConflict(useDownloaded = true).done()
        assertEquals(listOf(again), repo.courses)
        assertEquals(listOf(again), stored("courses"))
        assertNull(stored("pending_courses"))
    }

    @Test
    fun aFileThatIsNotCourseJsonKeepsTheTimetable() {
        import(school)
        // Valid JSON with an empty items list is refused as well, and the imported course stays.
        repo.importCourses("{\"version\":1,\"items\":[]}").done()
        assertEquals("课表格式不正确或保存失败，原课表已保留", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(school), repo.courses)
    }
}
