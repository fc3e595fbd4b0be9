/*
 * Serves as a screenless shortcut target. It maps the incoming intent action to a feature id, asks
 * FeatureRegistry to open that feature in another app, and finishes straight away. When
 * MandatoryUpdates reports a required update, it forwards to MainActivity instead, so a shortcut
 * cannot skip the update.
 */
package cn.lorreza.lightxgbeta.launcher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.navigation.FeatureRegistry
import cn.lorreza.lightxgbeta.update.MandatoryUpdates

class QuickEntryActivity : Activity() {
    companion object {
        const val ACTION_ATTENDANCE = "cn.lorreza.lightxgbeta.OPEN_ATTENDANCE"
        const val ACTION_PDD = "cn.lorreza.lightxgbeta.OPEN_PDD"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (MandatoryUpdates.required.value != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // An unknown or missing action gives null, so nothing opens and the activity simply
        // closes.
        val id = when (intent.action) {
            ACTION_ATTENDANCE -> "attendance"
            ACTION_PDD -> "pdd"
            else -> null
        }
        if (id != null) {
            val feature = FeatureRegistry.find(id)
            // A missing registry entry and a failed launch show the same toast; the title part is
            // blank when the feature is null.
            if (feature == null || !FeatureRegistry.openExternal(this, feature)) {
                Toast.makeText(this, "无法打开${feature?.title.orEmpty()}，请确认已安装对应应用", Toast.LENGTH_LONG).show()
            }
        }
        finish()
    }
}
