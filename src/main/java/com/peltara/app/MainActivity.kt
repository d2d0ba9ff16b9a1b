/*
 * Hosts the Compose App inside LookOutTheme, edge to edge. enableEdgeToEdge runs before
 * setContent, so the window is set up before the content first draws.
 */
package com.peltara.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LookOutTheme {
                App()
            }
        }
    }
}
