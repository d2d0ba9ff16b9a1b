/*
 * Sets the app's look. LookOutTheme picks the light or dark rose scheme from the system setting
 * and installs LookOutType. SectionLabel and Sheet take their colours and type from whatever
 * MaterialTheme is in place, so they must be called inside LookOutTheme to get these schemes.
 */
package com.peltara.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** The red of the live dot, the inbox badge and the map's own position. */
val threadRed = Color(0xFFE5484D)

// The rose tones of GlowButton's gradient carry both schemes.
private val Light = lightColorScheme(
    primary = Color(0xFFB4436C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E3),
    onPrimaryContainer = Color(0xFF3E0021),
    secondary = Color(0xFFD9577F),
    background = Color(0xFFFFF8F8),
    onBackground = Color(0xFF22191C),
    surface = Color.White,
    onSurface = Color(0xFF22191C),
    surfaceVariant = Color(0xFFF3DDE2),
    onSurfaceVariant = Color(0xFF524347),
)

/**
 * The dark scheme keeps the same secondary as the light one. It swaps the primary shade and its
 * container so text on them stays readable on dark surfaces.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFFFB0C8),
    onPrimary = Color(0xFF5E1133),
    primaryContainer = Color(0xFF8E2F55),
    onPrimaryContainer = Color(0xFFFFD9E3),
    secondary = Color(0xFFD9577F),
    background = Color(0xFF191113),
    onBackground = Color(0xFFEFDFE2),
    surface = Color(0xFF241A1D),
    onSurface = Color(0xFFEFDFE2),
    surfaceVariant = Color(0xFF524347),
    onSurfaceVariant = Color(0xFFD6C2C6),
)

/** The app's one theme: LookOutType in light or dark rose, following the system. */
@Composable
fun LookOutTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read on each composition, so a system switch recomposes with the
    // other scheme.
    MaterialTheme(if (isSystemInDarkTheme()) Dark else Light, typography = LookOutType, content = content)
}

/** A small heading above a group of items. */
@Composable
fun SectionLabel(text: String) {
    // It follows the primary colour, so it changes with the light or dark scheme.
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}

/** A full-screen page over the app, with its [title] and a Done that closes it. */
@Composable
fun Sheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of the platform's
    // narrow dialog width. onClose also runs when the dialog is dismissed, not just from Done.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        // The background is applied before verticalScroll, so it covers the whole window. The
        // padding comes after, so it scrolls along with the content.
        Column(
            Modifier.fillMaxSize().raised(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the spare width and pushes Done to the right edge.
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                TextButton(onClose) { Text("Done") }
            }
            // The content shares the column's 12.dp spacing with the title row.
            content()
        }
    }
}
