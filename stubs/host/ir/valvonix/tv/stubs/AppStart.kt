/*
 * Starts MainActivity with Robolectric's buildActivity().setup(), which runs create, start and
 * resume in one call, rather than through a launcher as a phone does.
 */
package ir.valvonix.tv.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ir.valvonix.tv.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app launched as a phone would launch it, against the stand-ins that
 * [StubHostRunner] sets up. Waits for the first screen, prints its texts and saves a screenshot
 * to target/app-start.png. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(StubHostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val texts = firstScreen(activity)
        println("stub server ${StubHost.server.site}; launches reported: ${StubHost.server.launches.size}")
        println("first screen:")
        texts.forEach { println("  $it") }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/app-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/app-start.png")
    }

    // The first screen is up when its texts have stopped changing for two seconds (at most 30 s).
    private fun firstScreen(activity: Activity): List<String> {
        var texts = emptyList<String>()
        var steadySince = System.currentTimeMillis()
        val deadline = steadySince + 30_000
        while (System.currentTimeMillis() < deadline) {
            // idleFor moves the main looper's clock 100 ms per pass whatever real time has passed,
            // so delayed posts run sooner than on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val now = texts(activity.window.decorView)
            if (now != texts) {
                texts = now
                steadySince = System.currentTimeMillis()
            } else if (texts.isNotEmpty() && System.currentTimeMillis() - steadySince > 2_000) {
                break
            }
        }
        return texts
    }

    private fun texts(view: View): List<String> = when (view) {
        is RootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
