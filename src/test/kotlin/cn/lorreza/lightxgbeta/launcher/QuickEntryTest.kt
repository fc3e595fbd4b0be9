/*
 * Checks the launcher quick entries: the static shortcuts read from their XML,
 * QuickEntryActivity's hand-off for each of them, the redirect while a mandatory update stands,
 * and the attendance widget tap. open creates QuickEntryActivity with an intent and returns
 * whatever activity it started next, as the shadow application records it. TestHost data is reset
 * after each test because one test rewrites the release data.
 */
package cn.lorreza.lightxgbeta.launcher

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.MainActivity
import cn.lorreza.lightxgbeta.R
import cn.lorreza.lightxgbeta.TestHost
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.navigation.CampusEntryLinks
import cn.lorreza.lightxgbeta.update.MandatoryUpdates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.xmlpull.v1.XmlPullParser

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class QuickEntryTest {
    private val app = ApplicationProvider.getApplicationContext<LightXGApplication>()

    /**
     * quickEntryBouncesToMainActivityWhileAMandatoryUpdateStands rewrites the releases data, which
     * must not reach the other tests.
     */
    @After fun reset() = TestHost.resetData()

    /** The intents of the static shortcuts in res/xml/launcher_shortcuts.xml, by shortcut id. */
    private fun shortcuts(): Map<String, Intent> {
        val parser = app.resources.getXml(R.xml.launcher_shortcuts)
        val result = mutableMapOf<String, Intent>()
        var id = ""
        // Walks every parser event, acting only on start tags, so end tags and text are skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val ns = "http://schemas.android.com/apk/res/android"
            // A shortcut tag sets the current id, an intent tag creates that id's Intent, and an
            // extra tag adds to it; an extra must therefore follow its shortcut's intent, or the
            // !! throws.
            when (parser.name) {
                "shortcut" -> id = parser.getAttributeValue(ns, "shortcutId")
                "intent" -> result[id] = Intent(parser.getAttributeValue(ns, "action")).setComponent(
                    ComponentName(parser.getAttributeValue(ns, "targetPackage"), parser.getAttributeValue(ns, "targetClass"))
                )
                "extra" -> result[id]!!.putExtra(parser.getAttributeValue(ns, "name"), parser.getAttributeValue(ns, "value"))
            }
        }
        return result
    }

    /**
     * Returns null when the activity started nothing.
     */
    private fun open(intent: Intent): Intent? {
        Robolectric.buildActivity(QuickEntryActivity::class.java, intent).create()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun shortcutsOpenAttendanceAndParcelAndElectricity() {
        val entries = shortcuts()
        // Exactly these three ids, so a shortcut added to or dropped from the XML fails here.
        assertEquals(setOf("attendance", "electricity", "pdd"), entries.keys)
        // The attendance shortcut goes through QuickEntryActivity to the attendance link, aimed at
        // one fixed package.
        val attendance = open(entries.getValue("attendance"))!!
        assertEquals(CampusEntryLinks.attendanceDingTalkLink, attendance.data)
        assertEquals("com.alibaba.android.rimet", attendance.`package`)
        val pdd = open(entries.getValue("pdd"))!!
        assertEquals("pinduoduo://com.xunmeng.pinduoduo/mdkd/package", pdd.dataString)
        // The electricity shortcut targets MainActivity directly, so it is checked from its intent
        // and not opened.
        val electricity = entries.getValue("electricity")
        assertEquals(MainActivity::class.java.name, electricity.component!!.className)
        assertEquals("electricity", electricity.getStringExtra("open_page"))
    }

    @Test
    fun quickEntryBouncesToMainActivityWhileAMandatoryUpdateStands() {
        // Adds a policy to the served releases data; the check below must find it requires an
        // update.
        val releases = JSONObject(TestHost.data("releases")).put(
            "policy", JSONObject(
                """{"schemaVersion":1,"revision":1,"packageName":"cn.lorreza.lightxgbeta","minimumVersionCode":38,"reason":"安全修复"}"""
            )
        )
        TestHost.setData("releases", releases.toString())
        @Suppress("OPT_IN_USAGE")
        val check = GlobalScope.launch(Dispatchers.IO) { MandatoryUpdates.check(app, explicit = true) }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to twenty seconds, running the main looper's queued work between 5 ms
        // sleeps.
        while (!check.isCompleted && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // required must be set, or the redirect below would not be tested.
        assertNotNull(MandatoryUpdates.required.value)
        // The attendance action, which alone would open the attendance link, now yields
        // MainActivity instead.
        val started = open(Intent(QuickEntryActivity.ACTION_ATTENDANCE).setClass(app, QuickEntryActivity::class.java))!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun attendanceWidgetTapStartsTheAttendanceHandOff() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AttendanceWidgetProvider::class.java, R.layout.widget_attendance)
        // Clicks the widget's root view, so the whole widget is the tap target.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_attendance_root).performClick()
        val started = shadowOf(app).nextStartedActivity!!
        assertEquals(CampusEntryLinks.attendanceDingTalkLink, started.data)
        assertEquals("com.alibaba.android.rimet", started.`package`)
    }
}
