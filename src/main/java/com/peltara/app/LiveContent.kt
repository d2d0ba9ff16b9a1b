/*
 * Chooses the sender's or the watcher's screen from the activity's send flag.
 */
package com.peltara.app

import androidx.compose.runtime.Composable

@Composable
internal fun LiveActivity.LiveContent(code: String, id: String) {
    if (send) SenderUi() else WatcherUi(code, id)
}
