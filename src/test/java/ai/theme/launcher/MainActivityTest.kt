package ai.theme.launcher

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ThemeServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = ThemeServer()

    @Before
    fun setUp() {
        ViewModel.server = server.address
        ViewModel.items.clear()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun headerShowsDownloadsAndRating() {
        val activity = startMain()
        activity.awaitRows(4)
        assertEquals("1000+ Downloads", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        assertEquals("4.6 Ratings", activity.findViewById<TextView>(R.id.tv_rating).text.toString())
    }
}
