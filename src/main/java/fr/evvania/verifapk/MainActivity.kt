package fr.evvania.verifapk

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

/**
 * Activité principale. Le fichier à analyser peut arriver par ACTION_VIEW
 * ou par ACTION_SEND.
 */
class MainActivity : ComponentActivity() {

    /**
     * This is a plain field, so a recreated activity starts with a fresh Etat.
     */
    private val etat = Etat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = PALETTE) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Ecran(etat)
                }
            }
        }
        uriDeLIntent(intent)?.let { etat.aAnalyser = it }
    }

    /** Nouvel envoi (SEND/VIEW) alors que l'activité est déjà au premier plan. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is not called, so getIntent() still returns the original launch intent.
        uriDeLIntent(intent)?.let { etat.aAnalyser = it }
    }

    private fun uriDeLIntent(intent: Intent?): Uri? {
        // Other actions return null, which leaves aAnalyser unchanged.
        return when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND ->
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
            else -> null
        }
    }
}
