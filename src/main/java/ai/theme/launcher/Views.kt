package ai.theme.launcher

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView

/**
 * Views holds the main screen: the list with the header and the other themes
 */
class Views(val activity: Activity) {

    lateinit var viewAdapter: ViewAdapter

    fun onViewCreate(savedInstanceState: Bundle?) {
        activity.setContentView(R.layout.activity_main)
        viewAdapter = ViewAdapter(this)
        activity.findViewById<RecyclerView>(R.id.list).adapter = viewAdapter
        ViewModel.load(activity) {
            viewAdapter.notifyDataSetChanged()
        }
    }

    fun onViewStart() {
    }

    fun onViewStop() {
    }

    fun onViewDestroy() {
        ViewModel.destroy()
    }

    fun canViewGoBack(): Boolean {
        return true
    }

    fun toggleFull(position: Int) {
    }
}
