/*
 * Draws a two-item navigation bar driven by the shared tab state. Each item is selected when
 * tab.value equals its Tab, and clicking it writes that Tab back, so anything reading the same
 * state switches content.
 */
package com.peltara.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Floating bottom navigation bar that switches between the Us and Doodle tabs. */
class HomeTabBar(private val tab: MutableState<Tab>) {

    @Composable
    operator fun invoke() {
        // Using the same inset on both sides keeps the bar horizontally centred.
        val side = 20.dp
        // A transparent container and zero tonal elevation mean the bar paints no background of
        // its own. WindowInsets(0) drops the default system-bar insets, so the 12.dp padding alone
        // sets the gap at the bottom.
        NavigationBar(
            modifier = Modifier
                .padding(start = side, end = side, bottom = 12.dp)
                .raised(shape = RoundedCornerShape(32.dp), elevation = 14),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0),
        ) {
            // The icons have null descriptions because each item's text label already names it.
            NavigationBarItem(
                selected = tab.value == Tab.Us,
                onClick = { tab.value = Tab.Us },
                icon = { Icon(Icons.Filled.Favorite, contentDescription = null) },
                label = { Text("Us") },
            )
            NavigationBarItem(
                selected = tab.value == Tab.Doodle,
                onClick = { tab.value = Tab.Doodle },
                icon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                label = { Text("Doodle") },
            )
        }
    }
}
