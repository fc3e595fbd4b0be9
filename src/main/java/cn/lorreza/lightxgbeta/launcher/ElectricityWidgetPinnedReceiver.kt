package cn.lorreza.lightxgbeta.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import cn.lorreza.lightxgbeta.data.LightXGApplication

/** The launcher's callback once the widget requested by WidgetPinning.electricity has been placed. */
class ElectricityWidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != WidgetPinning.PINNED) return
        val repository = (context.applicationContext as LightXGApplication).repository
        // An unloaded repository redraws the widgets itself when its load finishes.
        if (repository.loaded) repository.updateWidgets()
        Toast.makeText(context, "已添加寝室用电小组件", Toast.LENGTH_SHORT).show()
    }
}
