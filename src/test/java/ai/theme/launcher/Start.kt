/*
 * Renders the started main screen and records it rather than checking it. The test waits for the
 * list, then idles so pictures can load, prints every non-empty text and draws the window into a
 * PNG. NATIVE graphics mode lets the draw produce real pixels.
 */
package ai.theme.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ThemeServer

/** The app's start under Robolectric, its host: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = ThemeServer()
        // This sets only the server address, without the other ViewModel resets the tests do.
        ViewModel.server = server.address
        val activity = startMain().get()
        activity.awaitRows(4)
        repeat(50) { // lets Picasso show the pictures
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        val root = activity.window.decorView
        printTexts(root)
        // The bitmap is the full window size, so the whole decor view fits.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        // The walk goes depth first and prints texts in child order. Empty texts are skipped.
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
