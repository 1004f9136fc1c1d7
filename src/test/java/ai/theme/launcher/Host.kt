package ai.theme.launcher

import ai.blue.dragon.launchertheme.MainActivity
import android.net.ConnectivityManager
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Does the host's part, as a phone would: touch mode, Picasso's provider, then MainActivity started and shown */
fun startMain(): ActivityController<MainActivity> {
    // Touch mode is set before the activity is built.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    // Picasso takes its context from PicassoProvider.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Puts ViewModel back as a new process has it (Robolectric keeps the object from test to test), pointed at [server] */
fun resetViewModel(server: String) {
    ViewModel.server = server
    ViewModel.items.clear()
    ViewModel.downloads = 500
    ViewModel.rating = 4.8f
    // These fields are private, so they are set through reflection.
    for (name in listOf("launcherPackage", "launcherActivity")) ViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ViewModel, "")
}

fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()

/** Runs the main looper until the list shows its header and [rows] themes */
fun MainActivity.awaitRows(rows: Int): RecyclerView {
    val list = findViewById<RecyclerView>(R.id.list)
    val end = System.currentTimeMillis() + 10_000
    // rows + 1 counts the header. The loop waits for both the adapter count and the laid-out
    // children. After 10 s it returns anyway, so the caller's assertion reports the failure.
    while ((list.adapter!!.itemCount != rows + 1 || list.childCount != rows + 1) && System.currentTimeMillis() < end) {
        // The sleep gives background loading real time. idleFor advances the looper clock for
        // posted tasks.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    return list
}
