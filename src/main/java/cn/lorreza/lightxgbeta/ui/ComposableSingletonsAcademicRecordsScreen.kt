package cn.lorreza.lightxgbeta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is one shared instance reused on every call; the RowScope ones only render inside a
 * Row-scoped slot.
 */
internal object ComposableSingletonsAcademicRecordsScreen {
    val `lambda$_1813300338`: @Composable () -> Unit = {
        Text(text = "搜索课程")
    }

    val `lambda$544057983`: @Composable RowScope.() -> Unit = {
        Text(text = "前往账号管理")
    }

    val `lambda$1954159724`: @Composable RowScope.() -> Unit = {
        Text(text = "打开学校原页面")
    }

    val `lambda$1535428030`: @Composable () -> Unit = {
        Text(text = "全部类型")
    }
}
