/*
 * Robolectric tests of the Apply button, the rating prompt, sharing and the overflow menu. Each
 * test runs against its own ThemeServer, and ViewModel is reset before each test. The helpers
 * click and then idle the main looper, so any dialog or started activity exists before the
 * asserts. They then read the latest alert dialog or the next started intent.
 */
package ai.theme.launcher

import ai.blue.dragon.launchertheme.MainActivity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.ThemeServer

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server on its own port.
     */
    private val server = ThemeServer()
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = "org.example.launcher"

    @Before
    fun setUp() = resetViewModel(server.address)

    @After
    fun tearDown() = server.stop()

    private fun MainActivity.apply(): Button {
        val button = findViewById<Button>(R.id.button)
        button.performClick()
        // Idling runs the work the click posted, such as dialogs and activity starts.
        shadowOf(Looper.getMainLooper()).idle()
        return button
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun applyHandsTheThemeToTheInstalledLauncher() {
        // With this package installed, the button reads "Apply" and targets the launcher's
        // ApplyThemeActivity. Without it, the next test sees "Apply (ad)".
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = launcher })
        val activity = startMain().get()
        activity.awaitRows(4)
        assertEquals("Apply", activity.apply().text.toString())
        val intent = activity.next()
        assertEquals("$launcher.ApplyThemeActivity", intent.component!!.className)
        assertEquals(launcher, intent.component!!.packageName)
        assertEquals("ai.blue.dragon.launchertheme", intent.getStringExtra("package"))
    }

    @Test
    fun failedLauncherStartOffersItsStorePage() {
        val activity = startMain().get()
        activity.awaitRows(4)
        // With activity checking on, starting the launcher, which no activity resolves, fails and
        // the store dialog appears. Checking is turned off again so that the dialog's store intent
        // is recorded.
        shadowOf(app).checkActivities(true)
        assertEquals("Apply (ad)", activity.apply().text.toString())
        shadowOf(app).checkActivities(false)
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=$launcher", activity.next().dataString)
    }

    @Test
    fun noLauncherKnownOnlineShowsTheError() {
        // Stopping the server before start leaves no launcher known, and the dialog then offers
        // only Ok.
        server.stop()
        startMain().get().apply()
        assertEquals("Ok", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun noLauncherKnownOfflineReloadsTheList() {
        offline()
        val activity = startMain().get()
        activity.apply()
        // The cache is written after the dialog shows, so only the click's reload can pick it up.
        // Two children means the header plus one theme.
        File(app.cacheDir, "aiapps.tmp").writeText("""{"themes": [{"name": "Sea Turtle", "packageName": "ai.sea", "urlThumb": "x"}]}""")
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, activity.awaitRows(1).childCount)
    }

    @Test
    fun ratingPromptShowsOnceAfterApplying() {
        val controller = startMain()
        val activity = controller.get()
        activity.awaitRows(4)
        activity.apply()
        activity.next()
        // The restart runs onViewStart again, and after an apply that brings up the rating prompt.
        controller.pause().stop().restart().start().resume()
        val prompt = dialog()
        prompt.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=ai.blue.dragon.launchertheme", activity.next().dataString)
        controller.pause().stop().restart().start().resume()
        // After a second restart the latest dialog is still the same object, so the prompt was not
        // shown again.
        assertSame(prompt, dialog())
    }

    @Test
    fun shareSendsTheStoreLink() {
        val activity = startMain().get()
        activity.findViewById<ImageButton>(R.id.share).performClick()
        // Share starts a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        val send = activity.next().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=ai.blue.dragon.launchertheme"))
    }

    @Test
    fun menuRatesUninstallsAndOpensThePrivacyPolicy() {
        val activity = startMain().get()
        activity.findViewById<ImageButton>(R.id.moreop).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // This clicks the first three menu items in order and takes the activity each one starts.
        val intents = (0 until 3).map {
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(it))
            activity.next()
        }
        assertEquals("market://details?id=ai.blue.dragon.launchertheme", intents[0].dataString)
        assertEquals(Intent.ACTION_DELETE, intents[1].action)
        assertEquals("package:ai.blue.dragon.launchertheme", intents[1].dataString)
        // The privacy policy link is built from the server address.
        assertEquals("${server.address}/aiapps_pp.html", intents[2].dataString)
        // No fourth activity was started.
        assertNull(activity.next())
    }
}
