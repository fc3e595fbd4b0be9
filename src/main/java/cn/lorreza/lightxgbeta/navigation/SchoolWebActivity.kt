/*
 * Works as a plain helper, not an activity. It maps a service key to a path on the school host and
 * opens that page in an external browser, showing a toast when the launch fails.
 */
package cn.lorreza.lightxgbeta.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object SchoolWebActivity {
    fun open(context: Context, service: String) {
        // Unrecognized keys fall back to the mobile login path.
        val path = when (service) {
            "grades" -> "/ams/m/index/MyGrade"
            "exam" -> "/ems/m/exam_inquiry"
            "courses" -> "/csm/m/index/StudentCourseList"
            "selected" -> "/csm/m/index/SelectedCourseQuery"
            "attendance" -> "/tqm/m/index/studentAttendanceCount"
            else -> CampusEntryLinks.DIGITAL_SCHOOL_PATH
        }
        // runCatching catches every exception, so any launch failure shows the same toast.
        runCatching {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://203.0.113.10:1004$path")
                )
            )
        }.onFailure {
            Toast.makeText(context, "未找到可用浏览器", Toast.LENGTH_SHORT).show()
        }
    }
}
