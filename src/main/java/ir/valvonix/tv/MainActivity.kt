package ir.valvonix.tv

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.cast.framework.CastContext
import ir.valvonix.tv.ui.ValvoNixMobileApp
import ir.valvonix.tv.ui.MainViewModel
import ir.valvonix.tv.ui.PlayerRemoteKeyBridge
import ir.valvonix.tv.ui.theme.EhsanTheme

class MainActivity : AppCompatActivity() {

    /**
     * Assigned during composition, so it is null until setContent first runs. It is reassigned on
     * each recomposition with the same instance.
     */
    private var activeViewModel: MainViewModel? = null

    // The player's remote key bridge gets the first chance to handle key events.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (PlayerRemoteKeyBridge.dispatch(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest link rather than the one
        // the activity started with.
        setIntent(intent)
        openLauncherIntent(intent)
    }

    private fun openLauncherIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "valvonix") return
        when (uri.host) {
            "home" -> activeViewModel?.goHome()
            "content" -> uri.pathSegments.firstOrNull()?.toLongOrNull()?.let { contentId ->
                activeViewModel?.openFromLauncher(contentId)
            }
            "resume" -> uri.pathSegments.firstOrNull()?.toLongOrNull()?.let { contentId ->
                activeViewModel?.openFromLauncher(contentId, resume = true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets up the shared Cast context early. runCatching swallows any failure so that the
        // activity still starts without Cast.
        runCatching { CastContext.getSharedInstance(this) }

        enableEdgeToEdge()
        // The deprecated flags hide the status and navigation bars. Sticky immersive mode lets a
        // swipe show them only briefly.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2103)
        }
        // Throws ClassCastException unless the application object is a ValvoNixApplication.
        val app = application as ValvoNixApplication
        setContent {
            EhsanTheme {
                // viewModel() keeps one instance in this activity's ViewModelStore across
                // recompositions and configuration changes, so the factory runs only on first
                // creation.
                val viewModel: MainViewModel = viewModel(
                    factory = MainViewModel.Factory(
                        app.repository,
                        app.launcherChannels,
                        app.getSharedPreferences("ef_playback_preferences", MODE_PRIVATE),
                    ),
                )
                activeViewModel = viewModel
                // Handles the intent that launched the activity, once the view model exists. An
                // activity made again from saved state has handled it already.
                LaunchedEffect(Unit) { if (savedInstanceState == null) openLauncherIntent(intent) }
                ValvoNixMobileApp(viewModel)
            }
        }
    }
}
