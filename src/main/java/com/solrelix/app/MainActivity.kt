/*
 * Starts the app's only shown screen: it installs the splash screen, enables edge-to-edge drawing
 * and then shows MainScreen inside the app theme.
 */
package com.solrelix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.solrelix.app.ui.MainScreen
import com.solrelix.app.ui.theme.SolreLixTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SolreLixTheme {
                MainScreen()
            }
        }
    }
}
