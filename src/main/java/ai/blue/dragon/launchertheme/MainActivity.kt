/*
 * Passes each activity lifecycle callback to a lazily built Views object, which does the screen
 * work, and asks it before letting Back close the activity.
 */
package ai.blue.dragon.launchertheme

import ai.theme.launcher.Views
import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

    /**
     * Built on first access, which is the onCreate call below.
     */
    private val views by lazy { Views(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        views.onViewCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        views.onViewStart()
    }

    override fun onStop() {
        // On stop and destroy Views is told before the superclass call, the reverse of start and
        // create.
        views.onViewStop()
        super.onStop()
    }

    override fun onDestroy() {
        views.onViewDestroy()
        super.onDestroy()
    }


    override fun onBackPressed() {
        // Only leave the activity when the views have nothing left to go back from
        if (views.canViewGoBack()) {
            super.onBackPressed()
        }
    }


}
