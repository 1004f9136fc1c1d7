/*
 * Robolectric tests of the theme list: the online order, leaving out installed themes, and writing
 * the cache. They also cover offline loading from that cache, opening a theme's store page, and
 * loading again after the activity is destroyed. Each test resets ViewModel to its own server.
 */
package ai.theme.launcher

import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ThemeServer

@RunWith(RobolectricTestRunner::class)
class ThemeListTest {
    private val server = ThemeServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Online loads write this file, and offline loads read it.
     */
    private val cache = File(app.cacheDir, "aiapps.tmp")

    @Before
    fun setUp() {
        resetViewModel(server.address)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Child 0 is the header, so only theme rows are named.
     */
    private fun RecyclerView.names() = (1 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.view_text).text.toString() }

    @Test
    fun onlineListIsNewestFirstWithoutInstalledThemesAndIsCached() {
        // The installed theme is left out, so three rows remain. The header shows the server's
        // download and rating figures.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ai.golden.tiger.launchertheme" })
        val activity = startMain().get()
        assertEquals(listOf("Green Forest", "Red Phoenix", "Night City"), activity.awaitRows(3).names())
        assertEquals("1000+ Downloads", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        assertEquals("4.6 Ratings", activity.findViewById<TextView>(R.id.tv_rating).text.toString())
        assertTrue(cache.readText().contains("Night City"))
    }

    @Test
    fun offlineListComesFromCacheSkippingMalformedEntries() {
        offline()
        // The string entry is dropped, and the entry with no name shows with an empty name. The
        // header keeps the 500 and 4.8 that resetViewModel set.
        cache.writeText("""{"themes": ["broken", {"packageName": "ai.no.name"}, {"name": "Sea Turtle", "packageName": "ai.sea", "urlThumb": "x", "time": 9}]}""")
        val activity = startMain().get()
        assertEquals(listOf("Sea Turtle", ""), activity.awaitRows(2).names())
        assertEquals("500+ Downloads", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        assertEquals("4.8 Ratings", activity.findViewById<TextView>(R.id.tv_rating).text.toString())
    }

    @Test
    fun tapOnThemeOpensItsStorePage() {
        val activity = startMain().get()
        // Child 1 is the first theme row.
        activity.awaitRows(4).getChildAt(1).performClick()
        assertEquals("market://details?id=ai.green.forest.launchertheme", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun reopeningAfterCloseLoadsAgain() {
        offline()
        // Destroying the activity runs ViewModel.destroy. The next start must load again and show
        // only the cache written afterwards.
        startMain().destroy()
        cache.writeText("""{"themes": [{"name": "Sea Turtle", "packageName": "ai.sea", "urlThumb": "x"}]}""")
        assertEquals(listOf("Sea Turtle"), startMain().get().awaitRows(1).names())
    }
}
