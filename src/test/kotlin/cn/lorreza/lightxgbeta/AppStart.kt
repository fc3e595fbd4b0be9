package cn.lorreza.lightxgbeta

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: `mvn test -Dtest=AppStart [-Dopen_page=…] [-Daccount_id=…] [-Dlearning_account_id=…]`.
 * Starts the real MainActivity (and through the manifest LightXGApplication) the way a launcher does, with the host of
 * TestHost in place (the Keystore stand-in and the stub server, see TestHostPlugin), runs the main looper until the
 * first screen settles, prints the screen's text and saves target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35], qualifiers = "w393dp-h852dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        TestHost.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        listOf("open_page", "account_id", "learning_account_id").forEach { name ->
            System.getProperty(name)?.takeIf { it.isNotBlank() }?.let { intent.putExtra(name, it) }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            val text = settle()
            println("===== screen text =====")
            println(text)
            println("=======================")
            save(File("target/start.png"))
        }
    }

    /** Runs the main looper, letting background work go on, until the screen's text stays the same for two seconds. */
    private fun settle(): String {
        var last = ""
        var stableSince = System.currentTimeMillis()
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val now = screenText()
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - stableSince >= 2_000 && now.isNotBlank()) break
        }
        return last
    }

    /** The root view of every window on screen, the activity's first, then dialogs and popups in the order they opened. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text of every window's Compose semantics tree, one line per node that shows text. */
    private fun screenText(): String = windows().joinToString("\n----- window -----\n") { window ->
        composeRoots(window).joinToString("\n") { root ->
            buildList { collect(root.semanticsOwner.unmergedRootSemanticsNode, 0, this) }.joinToString("\n")
        }
    }

    private fun collect(node: SemanticsNode, depth: Int, lines: MutableList<String>) {
        val config = node.config
        val parts = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() },
            config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[输入框] $it" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (parts.isNotEmpty()) lines += "  ".repeat(depth.coerceAtMost(12)) + parts.joinToString(" ")
        node.children.forEach { collect(it, depth + 1, lines) }
    }

    /** The activity's window, with any dialog windows drawn centred over a dimmed copy, as a phone shows them. */
    private fun save(file: File) {
        val windows = windows()
        val main = windows.first()
        val width = main.width.coerceAtLeast(1)
        val height = main.height.coerceAtLeast(1)
        val screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        canvas.drawColor(Color.WHITE)
        main.draw(canvas)
        windows.drop(1).forEach { window ->
            canvas.drawColor(Color.argb(0x66, 0, 0, 0))
            canvas.save()
            canvas.translate((width - window.width) / 2f, (height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${file.absolutePath}")
    }
}
