package com.peltara.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** Backdrop content with the content colour set to the theme's onBackground. */
@Composable
fun BoxScope.BackdropContent(content: @Composable () -> Unit) {
    // Children that read LocalContentColor get onBackground; a colour a child sets itself still
    // wins.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        content()
    }
}
