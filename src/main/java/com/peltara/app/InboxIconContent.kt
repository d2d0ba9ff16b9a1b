/*
 * Draws the notifications icon, tinted red when the inbox count is positive and in the theme's
 * onSurfaceVariant colour otherwise.
 */
package com.peltara.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

class InboxIconContent(private val inbox: Int) {
    @Composable
    operator fun invoke() {
        // "Inbox" is the content description that accessibility services read aloud.
        Icon(
            Icons.Default.Notifications,
            "Inbox",
            tint = if (inbox > 0) threadRed
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
