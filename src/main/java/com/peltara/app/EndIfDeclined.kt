package com.peltara.app

/** Ends the live view when the other side declines. */
suspend fun LiveActivity.endIfDeclined(state: String, activity: LiveActivity) {
    // Only "declined" ends the view; any other state leaves it running.
    if (state == "declined") {
        activity.end("${activity.name} said not now")
    }
}
