/*
 * Hosts the app's Compose UI in one activity, switching the window to edge-to-edge before AppRoot
 * is set as content.
 */
package no.obmevel.meddetsamme

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import no.obmevel.meddetsamme.ui.AppRoot

/**
 * Single activity host for the Compose UI, drawn edge-to-edge.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the window is already edge-to-edge when AppRoot first
        // composes.
        enableEdgeToEdge()
        setContent { AppRoot() }
    }
}
