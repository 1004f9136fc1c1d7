/*
 * Robolectric tests of the screenshot carousel and the full-screen pager. setUp waits for the
 * header and four themes, so the carousel has items before each test.
 */
package ai.theme.launcher

import ai.blue.dragon.launchertheme.MainActivity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ThemeServer

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = ThemeServer()
    private lateinit var activity: MainActivity
    private lateinit var carousel: RecyclerView
    private lateinit var full: RecyclerView

    @Before
    fun setUp() {
        resetViewModel(server.address)
        activity = startMain().get()
        activity.awaitRows(4)
        carousel = activity.findViewById(R.id.screen_pager2)
        full = activity.findViewById(R.id.full)
    }

    @After
    fun tearDown() = server.stop()

    private fun RecyclerView.centred(): Int {
        // Finds the child whose horizontal centre matches the list's centre. first throws if no
        // child is centred exactly.
        val view = (0 until childCount).map { getChildAt(it) }.first { it.left + it.width / 2 == width / 2 }
        return getChildAdapterPosition(view)
    }

    private fun RecyclerView.tap(position: Int) {
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun infiniteCarouselWrapsBothWays() {
        // The child width is used as the step, because items are placed one width apart.
        val space = carousel.getChildAt(0).width
        // One step left of the first screen must centre position 4, the last of five. Six steps
        // right from there reach offset five steps, which wraps back to 0.
        carousel.scrollBy(-space, 0)
        assertEquals(4, carousel.centred())
        carousel.scrollBy(6 * space, 0)
        assertEquals(0, carousel.centred())
    }

    @Test
    fun tapOpensTheTappedScreenFullAndTapClosesIt() {
        carousel.tap(1)
        assertEquals(View.VISIBLE, full.visibility)
        // The full pager opens on the tapped position, not on 0.
        assertEquals(1, full.getChildAdapterPosition(full.getChildAt(0)))
        full.tap(1)
        assertEquals(View.GONE, full.visibility)
    }

    @Test
    fun backClosesTheFullScreenFirst() {
        carousel.tap(0)
        // The first back only hides the full pager and leaves the activity open. The second back
        // finishes it.
        activity.onBackPressed()
        assertEquals(View.GONE, full.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
