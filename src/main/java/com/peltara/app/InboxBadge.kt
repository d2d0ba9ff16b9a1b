/*
 * Draws a red badge with the inbox count inside a BoxScope; a count of zero or below draws
 * nothing.
 */
package com.peltara.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class InboxBadge(private val inbox: Int) {
    @Composable
    operator fun BoxScope.invoke() {
        if (inbox > 0) Badge(containerColor = threadRed) { Text(inbox.toString()) }
    }
}
