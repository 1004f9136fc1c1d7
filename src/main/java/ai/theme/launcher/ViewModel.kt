/*
 * Holds app-wide state for a theme catalogue. load fetches a JSON feed on a single background
 * thread and falls back to a cached file when the download fails. From that feed it fills items,
 * the launcher package and activity, and this app's own download count and rating, then posts the
 * completion callback to the main thread. openTheme uses the launcher fields from that load to
 * start the launcher or offer its store page, and records the apply time in shared preferences.
 * shouldShowRate compares that apply time with the time showRateAlert writes to decide when a
 * rating prompt is due.
 */
package ai.theme.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Base64
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * ViewModel is object, and you can only use one ViewModel for your whole application
 */
object ViewModel {
    /**
     * Defaults for this app's own listing; fetchItems overwrites both when the feed has an entry
     * whose packageName equals this app's package.
     */
    internal var downloads = 500
    internal var rating = 4.8f
    /**
     * Base for the feed and policy page paths, which are appended directly after it.
     */
    internal var server = "https://203.0.113.10"

    private const val KEY_APPLY_TIME = "last_time_theme_apply_in_millis"
    private const val KEY_RATE_TIME = "rate_dialog_show_time_in_millis"
    private const val KEY_SHOW_TIME = "dialog_show_time_in_millis"
    private const val KEY_RATE_COUNT = "total_rate_counter"
    private const val PREF_NAME = "application_cache"
    /**
     * Both are set together, only when the decoded ml_kit value splits into exactly two parts;
     * until then they stay empty, which openTheme treats as no known launcher.
     */
    private var launcherPackage: String? = ""
    private var launcherActivity: String? = ""

    /**
     * A single thread, so loads submitted while one runs queue up and run in order; it is a var
     * because load replaces it after destroy has shut it down.
     */
    private var backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainExecutor = MainLooperExecutor()

    /**
     * Catalogue for the adapter: feed entries other than this app and already installed packages,
     * newest time first.
     */
    internal val items = mutableListOf<Model>()

    /**
     * A null launcher package gives false without any package lookup.
     */
    internal fun hasInstalled(context: Context): Boolean {
        return launcherPackage?.let {
            context.hasPackageInstalled(it)
        } ?: false
    }

    internal fun load(activity: Activity, onComplete: () -> Unit) {
        // When items is already filled, the callback runs at once on the caller's thread and
        // nothing is refetched.
        if (items.isNotEmpty()) {
            onComplete()
            return
        }

        val cache = File(activity.cacheDir, "aiapps.tmp")
        // A shut-down executor would reject submit, so a fresh one is made after destroy.
        if (backgroundExecutor.isShutdown) backgroundExecutor = Executors.newSingleThreadExecutor()
        backgroundExecutor.submit { fetchItems(activity, cache, onComplete) }
    }

    /**
     * Runs on the background executor. Each parse step catches its own errors, so a bad field or
     * entry is skipped alone. onComplete is posted on every path, even when nothing was loaded.
     */
    private fun fetchItems(activity: Activity, cache: File, onComplete: () -> Unit) {
        val content = if (activity.isInternetConnected()) {
            try {
                // Any network or IO failure becomes an empty string, which sends the code to the
                // cache file below.
                URL("$server/aithemes/aiapps.json").readText()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        } else ""
        // Fall back to the cached copy when nothing was downloaded, otherwise refresh the cache
        var data = content
        try {
            if (content.isEmpty()) {
                if (cache.exists()) {
                    data = cache.readText()
                }
            } else {
                cache.writeText(content)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (data.isNotEmpty()) {
            val temp = mutableListOf<Model>()
            try {
                val json = JSONObject(data)
                try {
                    // A decoded value with no hyphen or with more than one leaves the previous
                    // launcher fields unchanged.
                    val encoded = json.getString("ml_kit")
                    val info =
                        String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8).split("-")
                    if (info.size == 2) {
                        launcherPackage = info[0]
                        launcherActivity = info[1]
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    val pn = activity.packageName ?: ""
                    val themes = json.getJSONArray("themes")
                    val size = themes.length()
                    if (size > 0) {
                        for (i in 0 until size) {
                            try {
                                val item = themes.getJSONObject(i)
                                // Missing fields become an empty string, time 0, 500 downloads and
                                // a 4.8 rating, the same as the object defaults.
                                val model = Model(
                                    item.optString("name", ""),
                                    item.optString("packageName", ""),
                                    item.optString("urlThumb", ""),
                                    item.optLong("time"),
                                    item.optInt("downloads", 500),
                                    item.optDouble(
                                        "rating",
                                        4.8
                                    ).toFloat()
                                )

                                // Only this app's own entry updates the header values. Other
                                // entries are kept only if not installed: three entries, one of
                                // them this app and one installed, leave one item.
                                if (model.packageName == pn) {
                                    ViewModel.downloads = model.downloads
                                    ViewModel.rating = model.rating
                                } else if (!activity.hasPackageInstalled(model.packageName)) {
                                    temp.add(model)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // An empty result keeps the old list, so a feed with no usable entries does
                    // not clear the catalogue.
                    if (temp.isNotEmpty()) {
                        items.clear()
                        items.addAll(temp)
                        if (items.size > 1)
                            items.sortByDescending { it.time }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Posted through the main looper so the callback can update views.
        mainExecutor.execute { onComplete() }
    }

    /**
     * True on API 23 and up when the active network has cellular, Wi-Fi or Ethernet transport, or
     * on older versions when it reports connected. No service, no network or any exception gives
     * false.
     */
    private fun Context.isInternetConnected(): Boolean {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = cm.activeNetwork
                    val capabilities = cm.getNetworkCapabilities(network)
                    if (capabilities != null) {
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    }
                } else {
                    val info = cm.activeNetworkInfo
                    if (info != null) {
                        @Suppress("DEPRECATION")
                        return info.isConnected
                    }
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Any lookup exception, such as an unknown package name, counts as not installed.
     */
    private fun Context.hasPackageInstalled(pack: String): Boolean {
        return try {
            packageManager.getPackageInfo(pack, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * shutdown still lets an already queued fetch finish; a later load builds a new executor.
     */
    internal fun destroy() {
        if (!backgroundExecutor.isTerminated) {
            backgroundExecutor.shutdown()
        }
    }

    /**
     * Due only when a theme was applied after the last prompt, the wait since the rate time has
     * passed, and the last prompt is over five minutes old. Below a count of four the wait is 20
     * minutes, otherwise 6 hours times count, so a count of 4 gives 24 hours. Missing keys read as
     * 0, so with no apply recorded the result is false.
     */
    internal fun shouldShowRate(ac: Activity): Boolean {
        val sp = ac.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val apply = sp.getLong(KEY_APPLY_TIME, 0L)
        val rate = sp.getLong(KEY_RATE_TIME, 0L)
        val show = sp.getLong(KEY_SHOW_TIME, 0L)
        val count = sp.getInt(KEY_RATE_COUNT, 0)

        if (apply > show) {
            val time = if (count >= 4) {
                DateUtils.HOUR_IN_MILLIS * 6 * count
            } else DateUtils.HOUR_IN_MILLIS / 3
            if (System.currentTimeMillis() - rate > time) {
                if (System.currentTimeMillis() - show > DateUtils.MINUTE_IN_MILLIS * 5) {
                    return true
                }
            }
        }
        return false
    }

    internal fun openTheme(views: Views) {
        val ac = views.activity
        // A null or blank package means the feed supplied no launcher. When offline, the Reload
        // button calls load and refreshes the adapter when it completes.
        if (launcherPackage?.isBlank() != false) {
            if (ac.isInternetConnected()) {
                AlertDialog.Builder(ac)
                    .setTitle("Oops!!It seems an error has occurred")
                    .setMessage("We can't locate an supported launcher installed on your smartphone\nTry again later")
                    .setPositiveButton("Ok", null)
                    .create().show()
            } else {
                AlertDialog.Builder(ac)
                    .setTitle("Oops!!It seems an error has occurred")
                    .setMessage("We're unable to find an supported launcher installed on your device\nPlease connect to the internet at once and try to reload it once again")
                    .setPositiveButton("Reload") { _, _ ->
                        load(views.activity) {
                            views.viewAdapter.notifyDataSetChanged()
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show()
            }
        } else {
            val p = launcherPackage ?: ""
            // Below API 30 a missing launcher goes straight to the install prompt. From API 30 the
            // start is tried anyway, and if it throws, the same prompt is shown.
            if (!ac.hasPackageInstalled(p) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AlertDialog.Builder(ac)
                    .setTitle("We can not find supported Launcher(ad) installed")
                    .setMessage("Oh,You don't seem to have supported Launcher app installed in your device\nWill you install same launcher,if yes so I can redirect to the Play store?")
                    .setPositiveButton("Yes") { _, _ ->
                        openPackage(ac, p)
                    }
                    .setNegativeButton("No", null)
                    .create()
                    .show()
            } else {
                try {
                    val intent =
                        Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Explicit component taken from the feed; the extra passes this app's package
                    // name along.
                    intent.setClassName(p, launcherActivity ?: "")
                    intent.putExtra("package", ac.packageName)
                    ac.startActivity(intent)
                    val sp = ac.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    // Written only after startActivity returns, so shouldShowRate sees an apply
                    // newer than the last prompt.
                    sp.edit().putLong(KEY_APPLY_TIME, System.currentTimeMillis()).apply()
                } catch (err: Exception) {
                    AlertDialog.Builder(ac)
                        .setTitle("We can not find supported Launcher(ad) installed")
                        .setMessage("Oh,You don't seem to have supported Launcher app installed in your device\nWill you install same launcher,if yes so I can redirect to the Play store?")
                        .setPositiveButton("Yes") { _, _ ->
                            openPackage(ac, p)
                        }
                        .setNegativeButton("No", null)
                        .create().show()
                }
            }
        }
    }

    /**
     * Tries the market scheme first and, if no app handles it, the web page; a failure of that
     * second start is not caught here.
     */
    internal fun openPackage(ac: Activity, p: String) {
        try {
            ac.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$p")))
        } catch (e: Exception) {
            ac.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$p")))
        }
    }

    /**
     * Opens the policy page under server; any failure to start it is ignored.
     */
    internal fun openBrowser(ac: Activity) {
        try  {
            ac.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$server/aiapps_pp.html")))
        }  catch (e: Exception) {}
    }

    internal fun askToDelete(ac: Activity) {
        try  {
            // Asks the system to uninstall this app's own package; failures are ignored.
            ac.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${ac.packageName}")))
        }  catch (e: Exception) {}
    }

    internal fun showShareOptions(ac: Activity) {
        try {
            // The shared text carries a store link built from this app's package name and is
            // offered through a chooser.
            val link = "https://play.google.com/store/apps/details?id=${ac.packageName}"
            val text =
                "Hey!!\nI've got this unique themes to decorate my phone, you should try it once, it's free on Google Play, Download Now $link"
            ac.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text), "Share using..."
                )
            )
        } catch (e: Exception) {
        }
    }

    internal fun showRateAlert(activity: Activity) {
        val sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Stored before the dialog shows, which restarts the five-minute wait in shouldShowRate
        // and requires a newer apply before the next prompt.
        sp.edit().putLong(KEY_SHOW_TIME, System.currentTimeMillis()).apply()
        val name = activity.resources.getString(R.string.app_name)
        AlertDialog.Builder(activity)
            .setTitle("Does this Theme deserve your rating?")
            .setMessage("If you think that $name deserves a your applaud,\nPlease give us the time to rate this theme with your encouraging words,Thanks:)")
            .setPositiveButton("Rate") { _, _ ->
                openPackage(activity, activity.packageName)
            }
            .setNegativeButton("Later", null)
            .create().show()
    }

    /**
     * MainLooperExecutor class is executor for running a task on the main thread
     */
    private class MainLooperExecutor : Executor {
        /**
         * Bound to the main looper, so posted commands run on the UI thread in the order they were
         * posted.
         */
        private val threadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            threadHandler.post(command)
        }
    }
}
