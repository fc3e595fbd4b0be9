/*
 * Keeps four fixed-text labels as composable lambdas on one object, created once and reused
 * wherever a screen passes them as slot content.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAcademicRecordsScreen {
    val searchCoursesLabel: @Composable () -> Unit = {
        Text(text = "搜索课程")
    }

    /**
     * The RowScope receiver lets this label fill row-scoped content slots.
     */
    val openAccountManagementLabel: @Composable RowScope.() -> Unit = {
        Text(text = "前往账号管理")
    }

    val openSchoolPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "打开学校原页面")
    }

    val allTypesLabel: @Composable () -> Unit = {
        Text(text = "全部类型")
    }
}
