/*
 * Shows the app's Compose screen and first asks for microphone recording permission if it has not
 * been granted. The answer is ignored, so the screen appears either way, and MainAppScreen gets a
 * view model scoped to this activity.
 */
package cysara.pirateradio

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import cysara.pirateradio.ui.MainAppScreen
import cysara.pirateradio.ui.theme.PirateRadioTheme

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private val requestAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestAudioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
        setContent {
            PirateRadioTheme {
                MainAppScreen(viewModel())
            }
        }
    }
}
