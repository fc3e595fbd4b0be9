package cn.lorreza.lightxgbeta

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.data.RequestDiagnostics
import cn.lorreza.lightxgbeta.ui.CampusApp
import cn.lorreza.lightxgbeta.update.AppUpdateUi

class MainActivity : ComponentActivity() {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppUpdateUi.onStoragePermissionResult(this, requestCode, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (savedInstanceState == null) {
            (application as LightXGApplication).repository.appLaunchTick++
        }
        acceptNavigation(intent)
        setContent {
            CampusApp((application as LightXGApplication).repository)
        }
    }

    override fun onResume() {
        super.onResume()
        (application as LightXGApplication).repository.resumeTick++
        AppUpdateUi.resumePendingInstallIfAllowed(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            RequestDiagnostics.flush()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        acceptNavigation(intent)
    }

    private fun acceptNavigation(intent: Intent?) {
        if (intent == null) return
        val page = intent.getStringExtra("open_page") ?: return
        if (page !in setOf("school:grades", "school:exam", "settings:accounts", "electricity", "tab:0", "tab:1", "learning")) return
        val repository = (application as LightXGApplication).repository
        repository.requestedAccount = intent.getStringExtra("account_id")
        repository.requestedLearningAccount = intent.getStringExtra("learning_account_id")
        // 先填入跳转参数，再发布页面。
        repository.requestedPage = page
    }
}
