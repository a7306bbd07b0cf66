/*
 * Hosts the Compose UI for an AppViewModel held across configuration changes by viewModels(). It
 * also forwards the onStart and onStop lifecycle events to that view model.
 */
package online.calderix.schemeapp

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import online.calderix.schemeapp.ui.AppRoot
import online.calderix.schemeapp.ui.CalderixTheme

class MainActivity : FragmentActivity() {

    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CalderixTheme {
                AppRoot(vm)
            }
        }
    }

    // Tell the view model whenever the app enters or leaves the foreground.
    override fun onStart() {
        super.onStart()
        vm.onAppForeground()
    }

    override fun onStop() {
        // The view model is told before super.onStop runs, while the activity is still in its
        // started state.
        vm.onAppBackground()
        super.onStop()
    }
}
