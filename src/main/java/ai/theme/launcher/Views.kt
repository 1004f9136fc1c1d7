/*
 * Builds the main screen for the activity it is given: the theme list with its header, and a
 * full-screen screenshot pager that snaps one page at a time. onViewCreate must run first, because
 * it sets the adapters and the lateinit pager that the other methods read. ViewModel.load
 * refreshes the list once it has data. toggleFull shows or hides the pager, and canViewGoBack uses
 * it so that back closes the screenshots before it lets the activity go.
 */
package ai.theme.launcher

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Views holds the main screen: the list with the header and the other themes, and the full-screen screenshots
 */
class Views(val activity: Activity) {

    lateinit var viewAdapter: ViewAdapter
    private lateinit var full: RecyclerView

    fun onViewCreate(savedInstanceState: Bundle?) {
        activity.setContentView(R.layout.activity_main)
        viewAdapter = ViewAdapter(this)
        activity.findViewById<RecyclerView>(R.id.list).adapter = viewAdapter
        full = activity.findViewById(R.id.full)
        full.adapter = ScreenAdapter(true, this)
        PagerSnapHelper().attachToRecyclerView(full)
        // The load callback redraws the whole list because it gives no detail about which rows
        // changed.
        ViewModel.load(activity) {
            viewAdapter.notifyDataSetChanged()
        }
    }

    fun onViewStart() {
        if (ViewModel.shouldShowRate(activity)) {
            ViewModel.showRateAlert(activity)
        }
    }

    fun onViewStop() {
    }

    fun onViewDestroy() {
        ViewModel.destroy()
    }

    /**
     * Returns true when the caller may go on with back. While the screenshots are showing it hides
     * them and returns false, so the first back closes them and the second finishes the activity.
     * The position it passes is not used when hiding.
     */
    fun canViewGoBack(): Boolean {
        if (full.visibility != View.VISIBLE) return true
        toggleFull(0)
        return false
    }

    fun toggleFull(position: Int) {
        if (full.visibility == View.VISIBLE) {
            full.visibility = View.GONE
        } else {
            // The pager scrolls before it becomes visible, so it opens on the tapped screenshot
            // and no other page shows first.
            full.scrollToPosition(position)
            full.visibility = View.VISIBLE
        }
    }
}
