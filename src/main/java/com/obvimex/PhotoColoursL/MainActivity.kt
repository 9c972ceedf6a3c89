/*
 * Hosts the Compose UI: when the activity is created, it turns on edge-to-edge drawing and then
 * sets PhotoColoursLApp as the window content.
 */
package com.obvimex.PhotoColoursL

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PhotoColoursLApp()
        }
    }
}
